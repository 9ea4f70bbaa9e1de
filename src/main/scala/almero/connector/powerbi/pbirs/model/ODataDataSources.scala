/*
 * Holds an optional context, count and DataSourceCatalogItem list; fields left out stay None.
 */
package almero.connector.powerbi.pbirs.model

case class ODataDataSources(
  odataContext: Option[String] = None,
  odataCount: Option[Int] = None,
  value: Option[Seq[DataSourceCatalogItem]] = None
)
