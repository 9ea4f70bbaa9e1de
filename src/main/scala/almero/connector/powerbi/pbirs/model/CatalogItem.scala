/*
 * Defines an immutable model of catalog entries as a sealed trait holding the shared optional
 * attributes, with six case classes that each repeat those attributes and add their own extra
 * fields. Only `id` is required; every other field is an `Option` that defaults to `None`. Code
 * that matches on `CatalogItem` can get exhaustiveness checks from the compiler, because all
 * subtypes live in this file.
 */
package almero.connector.powerbi.pbirs.model

import java.time.Instant
import java.util.UUID

/**
 * Because the trait is sealed, a new subtype must be declared in this file. Each abstract val here
 * is implemented by a case-class parameter of the same name and type. Adding or changing a field
 * therefore means editing all six case classes, or they stop compiling.
 */
sealed trait CatalogItem {
  val odataType: Option[String]
  /**
   * This is the only field without a default, so it is the minimum needed to build any subtype.
   * For example, `OtherCatalogItem(id = u)` gives an item whose other fifteen fields are all
   * `None`.
   */
  val id: UUID
  val name: Option[String]
  val description: Option[String]
  val path: Option[String]
  /**
   * The backticks are needed because `type` is a reserved word in Scala. Callers must write
   * `item.\`type\`` to read it.
   */
  val `type`: Option[CatalogItemType]
  val hidden: Option[Boolean]
  val size: Option[Long]
  val modifiedBy: Option[String]
  val modifiedDate: Option[Instant]
  val createdBy: Option[String]
  val createdDate: Option[Instant]
  val parentFolderId: Option[UUID]
  val contentType: Option[String]
  val content: Option[String]
  val isFavorite: Option[Boolean]
}

/**
 * Adds `hasParameters` and `queryExecutionTimeOut` to the shared fields. Case-class equality
 * compares every field, so two values with the same `id` but a different `name` are not equal.
 */
case class DataSetCatalogItem(
    odataType: Option[String] = None,
    id: UUID,
    name: Option[String] = None,
    description: Option[String] = None,
    path: Option[String] = None,
    `type`: Option[CatalogItemType] = None,
    hidden: Option[Boolean] = None,
    size: Option[Long] = None,
    modifiedBy: Option[String] = None,
    modifiedDate: Option[Instant] = None,
    createdBy: Option[String] = None,
    createdDate: Option[Instant] = None,
    parentFolderId: Option[UUID] = None,
    contentType: Option[String] = None,
    content: Option[String] = None,
    isFavorite: Option[Boolean] = None,
    hasParameters: Option[Boolean] = None,
    queryExecutionTimeOut: Option[Int] = None
) extends CatalogItem

/**
 * Carries the largest set of extras, including `connectionString` and a nested
 * `DataModelDataSource`. Like every other extra here, each one stays `None` unless it is passed
 * explicitly.
 */
case class DataSourceCatalogItem(
    odataType: Option[String] = None,
    id: UUID,
    name: Option[String] = None,
    description: Option[String] = None,
    path: Option[String] = None,
    `type`: Option[CatalogItemType] = None,
    hidden: Option[Boolean] = None,
    size: Option[Long] = None,
    modifiedBy: Option[String] = None,
    modifiedDate: Option[Instant] = None,
    createdBy: Option[String] = None,
    createdDate: Option[Instant] = None,
    parentFolderId: Option[UUID] = None,
    contentType: Option[String] = None,
    content: Option[String] = None,
    isFavorite: Option[Boolean] = None,
    isEnabled: Option[Boolean] = None,
    connectionString: Option[String] = None,
    dataModelDataSource: Option[DataModelDataSource] = None,
    dataSourceSubType: Option[String] = None,
    dataSourceType: Option[String] = None,
    isConnectionStringOverridden: Option[Boolean] = None
) extends CatalogItem

/**
 * Adds `allowCaching` and `hasSharedDataSets`. The second of these also appears on
 * `ReportCatalogItem`.
 */
case class MobileReportCatalogItem(
    odataType: Option[String] = None,
    id: UUID,
    name: Option[String] = None,
    description: Option[String] = None,
    path: Option[String] = None,
    `type`: Option[CatalogItemType] = None,
    hidden: Option[Boolean] = None,
    size: Option[Long] = None,
    modifiedBy: Option[String] = None,
    modifiedDate: Option[Instant] = None,
    createdBy: Option[String] = None,
    createdDate: Option[Instant] = None,
    parentFolderId: Option[UUID] = None,
    contentType: Option[String] = None,
    content: Option[String] = None,
    isFavorite: Option[Boolean] = None,
    allowCaching: Option[Boolean] = None,
    hasSharedDataSets: Option[Boolean] = None
) extends CatalogItem

/**
 * Adds only `hasDataSources`. Apart from its class, it differs from `OtherCatalogItem` by this
 * single field.
 */
case class PowerBIReportCatalogItem(
    odataType: Option[String] = None,
    id: UUID,
    name: Option[String] = None,
    description: Option[String] = None,
    path: Option[String] = None,
    `type`: Option[CatalogItemType] = None,
    hidden: Option[Boolean] = None,
    size: Option[Long] = None,
    modifiedBy: Option[String] = None,
    modifiedDate: Option[Instant] = None,
    createdBy: Option[String] = None,
    createdDate: Option[Instant] = None,
    parentFolderId: Option[UUID] = None,
    contentType: Option[String] = None,
    content: Option[String] = None,
    isFavorite: Option[Boolean] = None,
    hasDataSources: Option[Boolean] = None
) extends CatalogItem

/**
 * Combines `hasDataSources`, `hasSharedDataSets` and `hasParameters`. These are the same names
 * that appear separately on other subtypes.
 */
case class ReportCatalogItem(
    odataType: Option[String] = None,
    id: UUID,
    name: Option[String] = None,
    description: Option[String] = None,
    path: Option[String] = None,
    `type`: Option[CatalogItemType] = None,
    hidden: Option[Boolean] = None,
    size: Option[Long] = None,
    modifiedBy: Option[String] = None,
    modifiedDate: Option[Instant] = None,
    createdBy: Option[String] = None,
    createdDate: Option[Instant] = None,
    parentFolderId: Option[UUID] = None,
    contentType: Option[String] = None,
    content: Option[String] = None,
    isFavorite: Option[Boolean] = None,
    hasDataSources: Option[Boolean] = None,
    hasSharedDataSets: Option[Boolean] = None,
    hasParameters: Option[Boolean] = None
) extends CatalogItem

/**
 * Has exactly the shared fields and no extras. Pattern matches can use it as the subtype with
 * nothing beyond the trait's attributes.
 */
case class OtherCatalogItem(
    odataType: Option[String] = None,
    id: UUID,
    name: Option[String] = None,
    description: Option[String] = None,
    path: Option[String] = None,
    `type`: Option[CatalogItemType] = None,
    hidden: Option[Boolean] = None,
    size: Option[Long] = None,
    modifiedBy: Option[String] = None,
    modifiedDate: Option[Instant] = None,
    createdBy: Option[String] = None,
    createdDate: Option[Instant] = None,
    parentFolderId: Option[UUID] = None,
    contentType: Option[String] = None,
    content: Option[String] = None,
    isFavorite: Option[Boolean] = None
) extends CatalogItem
