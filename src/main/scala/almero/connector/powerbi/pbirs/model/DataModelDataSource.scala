/*
 * Immutable record describing one data-model data source's settings.
 */
package almero.connector.powerbi.pbirs.model

/**
 * Fields default to None; backticks let `type`, a Scala keyword, be a field name.
 */
case class DataModelDataSource(
    authType: Option[DataModelDataSourceAuthType] = None,
    supportedAuthTypes: Option[Seq[DataModelDataSourceAuthType]] = None,
    kind: Option[DataModelDataSourceKind] = None,
    modelConnectionName: Option[String] = None,
    secret: Option[String] = None,
    `type`: Option[DataModelDataSourceType] = None,
    username: Option[String] = None
)
