/*
 * Defines a closed set of seven authentication kinds for a data-model data source. It maps their
 * exact names to those values, returning a Failure instead of throwing on unknown text.
 */
package almero.connector.powerbi.pbirs.model
sealed trait DataModelDataSourceAuthType
object DataModelDataSourceAuthType {
  case object Unknown extends DataModelDataSourceAuthType
  case object Anonymous extends DataModelDataSourceAuthType
  case object Integrated extends DataModelDataSourceAuthType
  case object Windows extends DataModelDataSourceAuthType
  case object UsernamePassword extends DataModelDataSourceAuthType
  case object Key extends DataModelDataSourceAuthType
  case object Impersonate extends DataModelDataSourceAuthType

  def parse(s: String): scala.util.Try[DataModelDataSourceAuthType] =
    s match {
      case "Anonymous" => scala.util.Success(Anonymous)
      case "Windows" => scala.util.Success(Windows)
      case "Integrated" => scala.util.Success(Integrated)
      case "Impersonate" => scala.util.Success(Impersonate)
      case "UsernamePassword" => scala.util.Success(UsernamePassword)
      case "Unknown" => scala.util.Success(Unknown)
      case "Key" => scala.util.Success(Key)
      // Matching is case-sensitive, so "windows" or an empty string lands here, and the rejected
      // text is kept in the message.
      case _ => scala.util.Failure(new IllegalArgumentException(s"pbirs_invalid_DataModelDataSourceAuthType: $s"))
    }
}
