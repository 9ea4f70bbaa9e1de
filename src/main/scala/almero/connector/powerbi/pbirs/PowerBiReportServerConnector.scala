/*
 * Lists the report-type items of a Power BI Report Server catalog and turns each one into a
 * visualization together with its datasets. Inventory asks the client for catalog items limited to
 * the report types. Each item becomes a two-part path made of its type and its id. Extraction
 * checks such a path, fetches the item, loads its shared datasets with their schemas and its
 * embedded data source details, and builds the visualization from them. Callbacks run on a private
 * single-thread executor that close shuts down.
 */
package almero.connector.powerbi.pbirs

import almero.connector.InvalidPathException
import almero.connector.libs.scala.Extensions.{FutureExtension, LoggerExtension, OptionExtension, TryExtension}
import almero.connector.powerbi.pbirs.model._
import almero.connector.powerbi.pbirs.PowerBiReportServerConnector.reportTypes
import almero.connector.powerbi.pbirs.PowerBiReportServerConnectorFactory.{PowerBiId, PowerBiPath, PowerBiType}
import almero.connector.source.datatype.{BooleanType, DataType, FloatType, IntegerType, StringType, TimestampType, UnknownType}
import almero.connector.source._
import almero.connector.spi.AsyncVisualizationCollect
import org.slf4j.LoggerFactory

import java.util.UUID
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService, Future}
import scala.util.{Failure, Success, Try}

class PowerBiReportServerConnector(
    configuration: PropertyValues,
    client: PbirsClient,
    credential: Credential
) extends AsyncVisualizationCollect {

  private val logger = LoggerFactory.getLogger(classOf[PowerBiReportServerConnector])

  /**
   * Every map, flatMap and recover in this class runs on this one thread, and close shuts it down.
   */
  implicit private val ec: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(
    java.util.concurrent.Executors.newSingleThreadExecutor()
  )

  override def schemaShouldBeUpdated(sourceItemContext: SourceItemContext): Boolean =
    // Top-level paths built by extractZeePath have two parts (type, id). Children built by
    // itemChildPath add a third part, so they never ask for a schema update.
    sourceItemContext.zeePath.parts.length == 2

  override def futureInventory(): Future[Iterator[SourcePath]] = {
    // The server filter joins one "Type eq …" clause per report type with " or ". Results are
    // checked again locally, so items without a type are dropped, and items whose path cannot be
    // built are dropped by extractSourcePath.
    client
      .getCatalogItems(
        credential,
        filter = Some(reportTypes.map(t => s"Type eq ${t.toODataString}").mkString(" or ")),
        select = Some("Id,Type,Path")
      )
      .map(
        _.value
          .getOrElse(Vector.empty)
          .filter(_.`type`.exists(reportTypes.contains))
          .flatMap(extractSourcePath)
          .iterator
      )
  }

  override def futureExtractItems(
      nativePath: ZeePath
  ): Future[Iterable[SourceItem]] = nativePath match {
    // Only paths with exactly two parts match here. Any other shape falls through to the pattern
    // failure below.
    case ZeePath(itemType, id) =>
      for {
        catalogItemType <- Future
          .fromTry(CatalogItemType.parse(itemType))
          .mapFailure(_ =>
            new InvalidPathException(nativePath, s"pbirs_invalid_catalog-item-type: $itemType")
          )
        // A valid type outside reportTypes, such as a dataset type, is rejected even though it
        // parsed.
        _ <-
          if (reportTypes.contains(catalogItemType)) {
            Future.successful(catalogItemType)
          } else {
            Future.failed(
              new InvalidPathException(
                nativePath,
                s"pbirs_not_visualization_catalog-item-type: $itemType"
              )
            )
          }
        // The id part must parse as a UUID. Otherwise the path is reported invalid rather than
        // failing with a bare parse error.
        uuid <- Future
          .fromTry(Try(UUID.fromString(id)))
          .mapFailure(_ => new InvalidPathException(nativePath, s"pbirs_invalid_uuid: $id"))
        sourceItems <- extractItems(nativePath, catalogItemType, uuid)
      } yield sourceItems
    case _ =>
      Future.failed(new InvalidPathException(nativePath, "pbirs_invalid_path_pattern"))
  }

  private def extractItems(
      nativePath: ZeePath,
      itemType: CatalogItemType,
      uuid: UUID
  ): Future[Iterable[SourceItem]] =
    for {
      report <- client
        .getCatalogItem(itemType, uuid, credential)
      // Name fallback: a non-empty name, then the last path segment, then "type uuid". For
      // example, an empty name with path "/Sales/Q1" gives "Q1".
      reportName = report.name
        .filter(_.nonEmpty)
        .orElse(nameFromPath(report))
        .getOrElse(s"$itemType $uuid")
      // Both futures are created before either is awaited, so the data source request does not
      // wait for the datasets to finish.
      futureEmbeddedDatasets = extractEmbeddedDatasets(report, uuid, reportName, nativePath)
      futureDatasourceDescription = extractEmbeddedDataSourceDescription(report, uuid)
      embeddedDatasets <- futureEmbeddedDatasets
      datasourceDescription <- futureDatasourceDescription.map(_.map(d => s"Linked to datasources\n\n$d"))
      // The report description and the data source block are joined by a blank line. If both are
      // absent, the empty string becomes None. The visualization lists its datasets' paths, and
      // the result puts the datasets first and the visualization last.
      sourceVisualization = SourceVisualization(
        SourceItemName(reportName),
        nativePath,
        technicalMetadata(itemType, uuid, report.path),
        SourceDescription.from(Option(Vector(report.description, datasourceDescription).flatten.mkString("\n\n")).filter(_.nonEmpty)),
        embeddedDatasets.map(_.nativePath)
      )
    } yield embeddedDatasets :+ sourceVisualization

  private def extractEmbeddedDatasets(
      item: CatalogItem,
      uuid: UUID,
      reportName: String,
      nativePath: ZeePath
  ): Future[Seq[SourceItem]] = {
    // Only ReportCatalogItem values are searched for shared datasets. Every other item yields
    // none.
    item match {
      case r: ReportCatalogItem => extractReportSharedDataset(r, uuid, reportName, nativePath)
      case _ => Future.successful(Vector.empty)
    }
  }

  private def extractEmbeddedDataSourceDescription(
      report: CatalogItem,
      uuid: UUID
  ): Future[Option[String]] = {
    (report match {
      // The Power BI case is tested first. In both cases hasDataSources must be exactly
      // Some(true); None or false skip the request.
      case report: PowerBIReportCatalogItem if (report.hasDataSources.contains(true)) =>
        client
          .getPowerBiReportEmbeddedDataSources(uuid, credential)
          .map(_.value.getOrElse(Vector.empty))
      case report: ReportCatalogItem if (report.hasDataSources.contains(true)) =>
        client
          .getReportEmbeddedDataSources(uuid, credential)
          .map(_.value.getOrElse(Vector.empty))
      case _ => Future.successful(Vector.empty)

    }).map(
      dataSourceList =>
        if (dataSourceList.isEmpty) {
          None
        } else {
          // Sources are sorted by id so the text keeps the same order between runs. Sources with
          // nothing to describe are dropped, and the rest are separated by blank lines.
          Some(
            dataSourceList
              .sortBy(_.id)
              .flatMap(ds => extractDataSourceDescription(ds))
              .mkString("\n\n")
          )
        }
    )
  }

  private def extractPowerBiReportEmbeddedDataSources(
      report: PowerBIReportCatalogItem,
      uuid: UUID,
      reportName: String,
      nativePath: ZeePath
  ): Future[Seq[SourceItem]] = {
    // Builds one dataset per embedded source. A source that fails is logged and left out by
    // extractItems.
    if (report.hasDataSources.contains(true)) {
      client
        .getPowerBiReportEmbeddedDataSources(uuid, credential)
        .flatMap(
          response => extractItems(response.value)(ds => extractDataSource(reportName, nativePath, ds))
        )
    } else {
      Future.successful(Vector.empty)
    }
  }

  private def extractReportEmbeddedDataSources(
      report: ReportCatalogItem,
      uuid: UUID,
      reportName: String,
      nativePath: ZeePath
  ): Future[Seq[SourceItem]] = {
    if (report.hasDataSources.contains(true)) {
      client
        .getReportEmbeddedDataSources(uuid, credential)
        .flatMap(
          response => extractItems(response.value)(ds => extractDataSource(reportName, nativePath, ds))
        )
    } else {
      Future.successful(Vector.empty)
    }
  }
  private def extractReportSharedDataset(
      report: ReportCatalogItem,
      uuid: UUID,
      reportName: String,
      nativePath: ZeePath
  ): Future[Seq[SourceItem]] = {
    // Only an explicit false skips the request. An unknown (None) flag still queries the server.
    if (report.hasSharedDataSets.contains(false)) {
      Future.successful(Vector.empty)
    } else {
      client
        .getReportSharedDatasets(uuid, credential)
        .flatMap(
          response => extractItems(response.value)(ds => extractSharedDataset(reportName, nativePath, ds))
        )
    }
  }

  /**
   * Runs f on every element. A failure is logged and turned into None, so the result holds only
   * the successes, in input order. A missing list gives an empty result.
   */
  private def extractItems[A, B](list: Option[Seq[A]])(f: A => Future[B]): Future[Seq[B]] = {
    Future
      .sequence(
        list
          .getOrElse(Vector.empty)
          .map(
            ds =>
              f(ds).transformWith {
                case Failure(e) =>
                  logger.warnWithStackTraceIfDebug("pbirs_cannot_load_embedded_dataset", e)
                  Future.successful(Option.empty[B])
                case Success(value) =>
                  Future.successful(Some(value))
              }
          )
      )
      .map(_.flatten)
  }

  private def extractDataSource(
      parentName: String,
      nativePath: ZeePath,
      ds: DataSourceCatalogItem
  ): Future[SourceItem] = {
    // A source without a type fails this future, which the caller logs and drops. Embedded sources
    // get a child path under the report.
    ds.`type`
      .toFuture(s"pbirs_item_without_type: $nativePath/${ds.id}")
      .map(dsType =>
        SourceDataset(
          SourceItemName(ds.name.getOrElse(s"EmbeddedDatasource of $parentName (${ds.id})")),
          itemChildPath(nativePath, ds.id),
          Vector(),
          technicalMetadata(dsType, ds.id, ds.path),
          description = SourceDescription.from(extractDataSourceDescription(ds))
        )
      )
  }
  def extractFields(fields: Seq[DataSetField]): Seq[SourceField] = {
    // The index gives each field's position. Every field is marked nullable, and the raw type text
    // is kept beside the mapped type. For example, a DateTime parameter maps to TimestampType.
    fields.zipWithIndex.map {
      case (field, idx) =>
        val name = SourceItemName(field.name)
        val dataType: DataType = field.dataType match {
          case ReportParameterType.Boolean  => BooleanType
          case ReportParameterType.DateTime => TimestampType
          case ReportParameterType.Integer  => IntegerType
          case ReportParameterType.Float    => FloatType
          case ReportParameterType.String   => StringType
          case _                            => UnknownType
        }
        SourceField.useNameAsKey(name, dataType, field.dataType.toString, idx, nullable = true)
    }
  }

  private def extractSharedDataset(
      parentName: String,
      nativePath: ZeePath,
      ds: DataSetCatalogItem
  ): Future[SourceItem] = {
    ds.`type`
      .toFuture(s"pbirs_item_without_type: ${nativePath.escapedValue}/${ds.id}")
      .flatMap { dsType =>
        // If the schema fails to load, the dataset is still emitted, just with no fields.
        client
          .getDataSetModelSchema(ds.id, credential)
          .map(schema => extractFields(schema.fields))
          .recover {
            case e =>
              logger.warnWithStackTraceIfDebug(s"pbirs_fail_to_load_schema: nativePath=${nativePath.escapedValue}, dataSetId=${ds.id}", e)
              Vector.empty
          }
          .map(fields =>
            SourceDataset(
              SourceItemName(
                nameFromPath(ds).getOrElse(s"SharedDataset of $parentName (${ds.id})")
              ),
              extractZeePath(ds).getOrElse(itemChildPath(nativePath, ds.id)),
              fields,
              technicalMetadata(dsType, ds.id, ds.path),
              description = SourceDescription.from(ds.description)
            )
          )
      }

  }

  // Last segment of the item path, if any
  private def nameFromPath(item: CatalogItem): Option[String] =
    // "Report" gives "Report", "/A/B" gives "B", and "/A/" gives None because nothing follows the
    // final slash.
    item.path.filter(_.nonEmpty).flatMap { p =>
      val idx = p.lastIndexOf('/')
      if (idx < 0) {
        Some(p)
      } else if (idx + 1 < p.length) {
        Some(p.substring(idx + 1))
      } else {
        None
      }
    }

  private def itemChildPath(nativePath: ZeePath, id: UUID) =
    // The get throws if the id text is not accepted as a path part.
    nativePath.child(ZeePath.Part.from(id.toString).get)

  private def extractSourcePath(
      item: model.CatalogItem
  ): Option[SourcePath] =
    extractZeePath(item)
      .map(zp => SourcePath(zp, item.path))

  private def extractZeePath(
      item: model.CatalogItem
  ): Option[ZeePath] =
    // Yields None when the item has no type, or when building the path fails; that failure is
    // logged first.
    for {
      itemType <- item.`type`
      zeePath <- ZeePath
        .from(
          Vector(
            itemType.toString,
            item.id.toString
          )
        )
        .onFailure(f => logger.warn(s"pbirs_extract_path_failure: ${f.getMessage}"))
        .toOption
    } yield {
      zeePath
    }

  private def extractDataSourceDescription(ds: model.DataSourceCatalogItem): Option[String] = {
    // Output order: the description and a blank line, then the "Data Source Type" lines, then one
    // "name: value" line per connection string entry.
    val sb = new mutable.StringBuilder()
    ds.description.map(desc => sb.append(desc).append("\n\n"))
    ds.dataSourceType.foreach(dsType => sb.append(s"Data Source Type $dsType").append("\n"))
    // An UnknownFunction kind adds no line. An Unknown model type only drops the parenthesised
    // suffix.
    ds.dataModelDataSource.foreach { dataModelDataSource =>
      dataModelDataSource.kind
        .filterNot(_ == DataModelDataSourceKind.UnknownFunction)
        .foreach { kind =>
          sb.append(s"Data Source Type $kind")
          dataModelDataSource.`type`
            .filterNot(_ == DataModelDataSourceType.Unknown)
            .foreach { dmdsType =>
              sb.append(" (").append(dmdsType).append(')')
            }
          sb.append("\n")
        }
    }

    ds.connectionString.map(ConnectionString.parse).getOrElse(Vector.empty).foreach {
      case (name, value) =>
        sb.append(name).append(": ").append(value).append("\n")
    }
    // A source with none of these parts gives None, so callers can drop it.
    if (sb.isEmpty) {
      None
    } else {
      Some(sb.toString)
    }
  }

  private def technicalMetadata(
      itemType: CatalogItemType,
      uuid: UUID,
      powerBiPath: Option[String]
  ): PropertyValues =
    // The type and id are always set. The optional report path is appended after them.
    PropertyValues(
      PowerBiType.id -> SourceStringPropertyValue(itemType.toString),
      PowerBiId.id -> SourceStringPropertyValue(uuid.toString)
    ) :+ (PowerBiPath.id -> powerBiPath)

  override def close(): Unit = ec.shutdown()
}

object PowerBiReportServerConnector {
  /**
   * These three catalog types count as visualizations. The same set drives the server filter, the
   * local filter and the path check in futureExtractItems.
   */
  val reportTypes: Set[CatalogItemType] = Set(
    CatalogItemType.PowerBIReport,
    CatalogItemType.Report,
    CatalogItemType.MobileReport
  )
}
