// Stand-in for the host's connector SDK: the native path of an item, a list of non-empty parts.
package almero.connector.source

import scala.util.{Failure, Success, Try}

final class ZeePath private (val parts: Vector[ZeePath.Part]) {
  def child(part: ZeePath.Part): ZeePath = new ZeePath(parts :+ part)

  // The parts joined by '/', with '\' and '/' inside a part escaped by '\'.
  def escapedValue: String = parts.map(_.value.replace("\\", "\\\\").replace("/", "\\/")).mkString("/")
}

object ZeePath {
  final case class Part private (value: String)

  object Part {
    def from(value: String): Try[Part] =
      if (value.isEmpty) Failure(new IllegalArgumentException("zeepath_empty_part")) else Success(new Part(value))
  }

  def from(parts: Seq[String]): Try[ZeePath] =
    if (parts.isEmpty) Failure(new IllegalArgumentException("zeepath_no_part"))
    else Try(new ZeePath(parts.map(Part.from(_).get).toVector))

  // `case ZeePath(a, b)` matches a path of exactly two parts.
  def unapplySeq(path: ZeePath): Option[Seq[String]] = Some(path.parts.map(_.value))
}
