/*
 * Holds an optional context string, count and list of CatalogItem values, each defaulting to None.
 */
package almero.connector.powerbi.pbirs.model

case class ODataCatalogItems(
  odataContext: Option[String] = None,
  odataCount: Option[Int] = None,
  value: Option[Seq[CatalogItem]] = None
)
