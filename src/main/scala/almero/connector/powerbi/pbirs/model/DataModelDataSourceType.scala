/*
 * Defines the four ways a data-model data source can be connected and parses their exact names
 * into them, wrapping the result in Try.
 */
package almero.connector.powerbi.pbirs.model

import scala.util.Try

sealed trait DataModelDataSourceType
object DataModelDataSourceType {
  case object Unknown extends DataModelDataSourceType
  case object Live extends DataModelDataSourceType
  case object DirectQuery extends DataModelDataSourceType
  case object Import extends DataModelDataSourceType

  def parse(v: String): Try[DataModelDataSourceType] =
    v match {
      case "Unknown"     => scala.util.Success(Unknown)
      case "Live"        => scala.util.Success(Live)
      case "DirectQuery" => scala.util.Success(DirectQuery)
      case "Import"      => scala.util.Success(Import)
      // Any other text, including different casing, yields a Failure whose message ends with the
      // rejected value.
      case _ =>
        scala.util.Failure(new IllegalArgumentException(s"pbirs_invalid_DataModelDataSourceType: $v"))
    }
}
