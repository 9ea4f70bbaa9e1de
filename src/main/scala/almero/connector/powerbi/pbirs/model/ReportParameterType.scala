/*
 * Defines the closed set of data types a report parameter can have and maps their exact textual
 * names to those values, returning unrecognized names as a Failure instead of throwing.
 */
package almero.connector.powerbi.pbirs.model

import scala.util.{Failure, Success, Try}

/**
 * Sealed, so matches over the five cases can be checked for exhaustiveness.
 */
sealed trait ReportParameterType

object ReportParameterType {
  case object Boolean extends ReportParameterType
  case object DateTime extends ReportParameterType
  case object Integer extends ReportParameterType
  case object Float extends ReportParameterType
  case object String extends ReportParameterType

  /**
   * Matching is exact and case-sensitive: "Boolean" yields Success(Boolean), while "boolean" falls
   * through to Failure.
   */
  def parse(s: String): Try[ReportParameterType] =
    s match {
      case "Boolean"  => Success(ReportParameterType.Boolean)
      case "DateTime" => Success(ReportParameterType.DateTime)
      case "Integer"  => Success(ReportParameterType.Integer)
      case "Float"    => Success(ReportParameterType.Float)
      case "String"   => Success(ReportParameterType.String)
      // The rejected text is appended to the message, so "Decimal" gives
      // "pbirs_invalid_ReportParameterType: Decimal".
      case unknown    => Failure(new IllegalArgumentException(s"pbirs_invalid_ReportParameterType: $unknown"))
    }
}
