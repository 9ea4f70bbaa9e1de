/*
 * Checks the Play JSON formats in PbirsJson: how Scala field names map to the server's property
 * names, which enums fall back on unknown text, and how a catalog item is read as the subtype its
 * Type picks.
 */
package almero.connector.powerbi.pbirs

import almero.connector.powerbi.pbirs.PbirsJson._
import almero.connector.powerbi.pbirs.model._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsString, Json}

import java.util.UUID

class PbirsJsonTest {

  @Test
  def namesFollowPascalCaseWithODataAnnotations(): Unit =
    // A name starting with odata and followed by more becomes an @odata. annotation, so
    // odataNextLink gives @odata.nextLink; plain odata and other names only get their first letter
    // raised.
    assertEquals(
      Seq("@odata.context", "@odata.nextLink", "value", "HasDataSources", "Odata"),
      Seq("odataContext", "odataNextLink", "value", "hasDataSources", "odata").map(PascalCaseWithOData(_))
    )

  @Test
  def unknownEnumValuesFallBackExceptReportParameterType(): Unit = {
    val unknown = JsString("Nope")
    assertEquals(CatalogItemType.Unknown, unknown.as[CatalogItemType])
    assertEquals(DataModelDataSourceKind.UnknownFunction, unknown.as[DataModelDataSourceKind])
    assertEquals(DataModelDataSourceType.Unknown, unknown.as[DataModelDataSourceType])
    assertEquals(DataModelDataSourceAuthType.Unknown, unknown.as[DataModelDataSourceAuthType])
    // ReportParameterType has no fallback value, so unknown text gives a JsError.
    assertTrue(unknown.validate[ReportParameterType].isError)
  }

  @Test
  def catalogItemIsReadAsTheSubtypeOfItsType(): Unit = {
    val id = UUID.randomUUID()
    def read(fields: String) = Json.parse(s"""{"Id": "$id", $fields}""").as[CatalogItem]
    // Properties the JSON lacks read as None, so each expected object sets only id, type and the
    // given fields.
    assertEquals(
      PowerBIReportCatalogItem(id = id, `type` = Some(CatalogItemType.PowerBIReport), hasDataSources = Some(true)),
      read(""""Type": "PowerBIReport", "HasDataSources": true""")
    )
    assertEquals(
      ReportCatalogItem(id = id, name = Some("Invoices"), `type` = Some(CatalogItemType.Report), hasSharedDataSets = Some(false)),
      read(""""Type": "Report", "Name": "Invoices", "HasSharedDataSets": false""")
    )
    // The unknown Type Dashboard reads as OtherCatalogItem with type Unknown rather than failing.
    assertEquals(OtherCatalogItem(id = id, `type` = Some(CatalogItemType.Unknown)), read(""""Type": "Dashboard""""))
  }
}
