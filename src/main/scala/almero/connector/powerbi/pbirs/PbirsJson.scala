/*
 * Defines the Play JSON formats that read and write the pbirs model types, with every
 * macro-derived format sharing one naming rule that turns Scala field names into the service's
 * JSON keys. Enumeration formats read a plain string through the type's parse method. Most of them
 * fall back to an unknown case, so new server values do not break decoding. Catalog items are
 * polymorphic: the Type key is read first and picks the concrete subtype format. Macro formats
 * take config implicitly, and formats that others need must be declared before the formats that
 * use them.
 */
package almero.connector.powerbi.pbirs

import play.api.libs.json._
import almero.connector.powerbi.pbirs.model._

import scala.util.matching.Regex

object PbirsJson {

  /**
    * PascalCase naming, except that properties prefixed by 'odata' are mapped to '@odata.' annotations
    * and 'value' is kept as is.
    */
  object PascalCaseWithOData extends JsonNaming {
    /**
     * Needs at least one word character after "odata": "odataNextLink" captures head "N" and tail
     * "extLink", while a bare "odata" does not match.
     */
    private val oDataPrefix: Regex = "odata(\\w)(.*)".r

    override def apply(property: String): String = {
      property match {
        // Lowercases only the first captured character, so odataNextLink maps to "@odata.nextLink"
        // and odataCount maps to "@odata.count".
        case oDataPrefix(head, tail) => s"@odata.${head.toLowerCase}$tail"
        // Keeps the lowercase "value" key for collection payloads instead of capitalizing it to
        // "Value".
        case "value"                 => "value"
        // Every other property has its first letter capitalized, so "name" becomes "Name"; a name
        // that is already capitalized stays as it is.
        case s                       => s.capitalize
      }
    }
    override val toString: String = "PascalCaseWithOData"
  }

  /**
   * This is picked up implicitly by each Json.format call below, which is how PascalCaseWithOData
   * reaches the macro-derived formats.
   */
  implicit val config: JsonConfiguration.Aux[Json.MacroOptions] =
    JsonConfiguration(naming = PascalCaseWithOData)

  /* Enumerations */

  implicit val catalogItemTypeFormat: Format[CatalogItemType] = Format(
    Reads(js => js.validate[String].map(s => CatalogItemType.parse(s).getOrElse(CatalogItemType.Unknown))),
    Writes(t => JsString(t.toString))
  )

  /* Other types */

  implicit val parameterValueFormat: Format[ParameterValue] = Json.format

  /* Catalog */

  implicit val dataModelDataSourceAuthTypeFormat: Format[DataModelDataSourceAuthType] = Format(
    Reads(js => js.validate[String].map(s => DataModelDataSourceAuthType.parse(s).getOrElse(DataModelDataSourceAuthType.Unknown))),
    Writes(t => JsString(t.toString))
  )

  /**
   * Unlike the other enumerations, an unrecognised kind falls back to UnknownFunction.
   */
  implicit val dataModelDataSourceKindFormat: Format[DataModelDataSourceKind] = Format(
    Reads(js => js.validate[String].map(s => DataModelDataSourceKind.parse(s).getOrElse(DataModelDataSourceKind.UnknownFunction))),
    Writes(t => JsString(t.toString))
  )

  implicit val dataModelDataSourceTypeFormat: Format[DataModelDataSourceType] = Format(
    Reads(js => js.validate[String].map(s => DataModelDataSourceType.parse(s).getOrElse(DataModelDataSourceType.Unknown))),
    Writes(t => JsString(t.toString))
  )

  /**
   * No fallback here: a string that ReportParameterType.parse rejects turns its failed Try into a
   * JsError, so the whole read fails.
   */
  implicit val reportParameterTypeFormat: Format[ReportParameterType] = Format(
      Reads(js => js.validate[String].flatMap(s => JsResult.fromTry(ReportParameterType.parse(s)))),
      Writes(t => JsString(t.toString))
  )

  implicit val dataModelDataSourceFormat: OFormat[DataModelDataSource] = Json.format

  implicit val credentialsSuppliedByUserFormat: OFormat[CredentialsSuppliedByUser] = Json.format

  implicit val credentialsStoredInServerFormat: OFormat[CredentialsStoredInServer] = Json.format

  implicit val extensionSettingsFormat: OFormat[ExtensionSettings] = Json.format

  implicit val subscriptionFormat: OFormat[Subscription] = Json.format

  implicit val powerBIReportCatalogItemFormat: OFormat[PowerBIReportCatalogItem] =
    Json.format

  implicit val dataSetCatalogItemFormat: OFormat[DataSetCatalogItem] = Json.format

  implicit val dataSourceCatalogItemFormat: OFormat[DataSourceCatalogItem] = Json.format

  implicit val reportCatalogItemFormat: OFormat[ReportCatalogItem] = Json.format

  implicit val mobileReportCatalogItemFormat: OFormat[MobileReportCatalogItem] = Json.format

  implicit val otherCatalogItemFormat: OFormat[OtherCatalogItem] = Json.format

  implicit val catalogItemFormat: Format[CatalogItem] = Format[CatalogItem](
    Reads { js =>
      (JsPath \ "Type").read[CatalogItemType].reads(js) match {
        case JsSuccess(itemType, _) =>
          itemType match {
            case CatalogItemType.Report        => js.validate[ReportCatalogItem]
            case CatalogItemType.DataSource    => js.validate[DataSourceCatalogItem]
            case CatalogItemType.DataSet       => js.validate[DataSetCatalogItem]
            case CatalogItemType.MobileReport  => js.validate[MobileReportCatalogItem]
            case CatalogItemType.PowerBIReport => js.validate[PowerBIReportCatalogItem]
            // Unknown and any type not listed above are decoded as OtherCatalogItem.
            case _                             => js.validate[OtherCatalogItem]
          }
        // A missing or non-string Type key returns this error without trying any subtype.
        case e: JsError => e
      }
    },
    Writes {
      // Writing picks the subtype format by runtime class, the mirror of the read dispatch.
      case r: ReportCatalogItem        => reportCatalogItemFormat.writes(r)
      case r: DataSourceCatalogItem    => dataSourceCatalogItemFormat.writes(r)
      case r: DataSetCatalogItem       => dataSetCatalogItemFormat.writes(r)
      case r: MobileReportCatalogItem  => mobileReportCatalogItemFormat.writes(r)
      case r: PowerBIReportCatalogItem => powerBIReportCatalogItemFormat.writes(r)
      case r: OtherCatalogItem         => otherCatalogItemFormat.writes(r)
    }
  )

  implicit val oDataCatalogItemsFormat: OFormat[ODataCatalogItems] = Json.format

  /* Datasource */

  implicit val oDataDataSourcesFormat: OFormat[ODataDataSources] = Json.format

  /* Dataset */

  implicit val oDataDataSetsFormat: OFormat[ODataDataSets] = Json.format

  implicit val dataSetFieldFormat: OFormat[DataSetField] = Json.format

  implicit val dataSetSchemaFormat: OFormat[DataSetSchema] = Json.format

}
