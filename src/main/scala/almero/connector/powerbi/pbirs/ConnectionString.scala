/*
 * Splits a connection string into key/value pairs. Text starting with a drive letter and
 * backslash, or a slash, becomes one File entry; otherwise recognised keys such as server or uid
 * are collected with values unquoted.
 */
package almero.connector.powerbi.pbirs

import java.util.regex.Pattern
import scala.annotation.tailrec

object ConnectionString {

  private val filePattern: Pattern = {
    Pattern.compile(
      "^(?:\\w:\\\\|/)"
    )
  }
  private val valuesPattern: Pattern = {
    Pattern.compile(
      "(server|host|port|data\\s*source(?:\\s*name)?|(?:file)?dsn|database|uid|user\\s*id)\\s*=\\s*(\"([^\"]*\"\")*[^\"]*\"|'([^']*'')*[^']*'|[^;]*)\\s*(?:;|$)",
      Pattern.CASE_INSENSITIVE
    )
  }

  def parse(s: String): Seq[(String, String)] = {
    if (filePattern.matcher(s).find()) {
      Vector("File" -> s)
    } else {
      // The matcher keeps its position, so each recursive find resumes after the last pair.
      val matcher = valuesPattern.matcher(s)

      @tailrec
      def collectPairs(
          b: scala.collection.mutable.ReusableBuilder[(String, String), Vector[(String, String)]]
      ): Seq[(String, String)] = {
        if (!matcher.find()) {
          b.result()
        } else {
          b += (matcher.group(1).trim -> cleanValue(matcher.group(2)))
          collectPairs(b)
        }
      }

      collectPairs(Vector.newBuilder)
    }

  }

  private def cleanValue(s: String): String =
    // Doubled quotes collapse: "a""b" gives a"b.
    if (s.startsWith("\"")) s.substring(1, s.length - 1).replace("\"\"", "\"")
    else if (s.startsWith("'")) s.substring(1, s.length - 1).replace("''", "'")
    else s.trim
}
