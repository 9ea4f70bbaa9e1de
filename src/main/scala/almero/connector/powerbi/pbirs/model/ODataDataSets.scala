/*
 * Holds an optional context, count and DataSetCatalogItem list, each None unless supplied.
 */
package almero.connector.powerbi.pbirs.model

case class ODataDataSets(
  odataContext: Option[String] = None,
  odataCount: Option[Int] = None,
  value: Option[Seq[DataSetCatalogItem]] = None
)
