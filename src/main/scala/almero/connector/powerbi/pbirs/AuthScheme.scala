package almero.connector.powerbi.pbirs

import scala.util.{Failure, Success, Try}

/**
 * The HTTP authentication scheme used to reach the report server. The toString of each value is
 * what the connection form offers and what parse accepts.
 */
sealed trait AuthScheme

object AuthScheme {
  case object Basic extends AuthScheme
  case object Digest extends AuthScheme
  case object Ntlm extends AuthScheme
  case object Spnego extends AuthScheme
  case object Kerberos extends AuthScheme

  val values: Vector[AuthScheme] = Vector(Basic, Digest, Ntlm, Spnego, Kerberos)

  /**
   * Exact, case-sensitive match; any other text gives a Failure carrying the input.
   */
  def parse(s: String): Try[AuthScheme] =
    s match {
      case "Basic"    => Success(Basic)
      case "Digest"   => Success(Digest)
      case "Ntlm"     => Success(Ntlm)
      case "Spnego"   => Success(Spnego)
      case "Kerberos" => Success(Kerberos)
      case _          => Failure(new IllegalArgumentException(s"pbirs_invalid_AuthScheme: $s"))
    }
}
