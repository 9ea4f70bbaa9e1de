/*
 * Sends authenticated GET requests to a report server's REST API and turns the JSON replies into
 * model types. Every request sets JSON headers and the caller's credentials, mapped to the WS
 * library's auth scheme. The response then passes through checkResult, logResponse and readBody in
 * that order, so a non-2xx status fails before any parsing. getCatalogItems adds OData query
 * options, and getCatalogItem first resolves a route segment from the item type. The companion
 * object appends the API prefix to the base address and builds the client inside withClassLoader,
 * given this class's own loader.
 */
package almero.connector.powerbi.pbirs

import java.net.URI
import java.util.UUID

import org.slf4j.LoggerFactory
import play.api.libs.json.JsError
import play.api.libs.json.JsSuccess
import play.api.libs.json.Reads
import play.api.libs.ws.JsonBodyReadables
import play.api.libs.ws.StandaloneWSRequest
import play.api.libs.ws.WSAuthScheme
import play.api.libs.ws.ahc.StandaloneAhcWSClient
import almero.connector.libs.scala.Extensions.LoggerExtension
import almero.connector.powerbi.pbirs.PbirsJson._
import almero.connector.powerbi.pbirs.model.CatalogItemType.DataSet
import almero.connector.powerbi.pbirs.model.CatalogItemType.DataSource
import almero.connector.powerbi.pbirs.model.CatalogItemType.ExcelWorkbook
import almero.connector.powerbi.pbirs.model.CatalogItemType.Folder
import almero.connector.powerbi.pbirs.model.CatalogItemType.Kpi
import almero.connector.powerbi.pbirs.model.CatalogItemType.LinkedReport
import almero.connector.powerbi.pbirs.model.CatalogItemType.MobileReport
import almero.connector.powerbi.pbirs.model.CatalogItemType.PowerBIReport
import almero.connector.powerbi.pbirs.model.CatalogItemType.Report
import almero.connector.powerbi.pbirs.model.CatalogItemType.Resource
import almero.connector.powerbi.pbirs.model.CatalogItem
import almero.connector.powerbi.pbirs.model.CatalogItemType
import almero.connector.powerbi.pbirs.model.DataSetSchema
import almero.connector.powerbi.pbirs.model.ODataCatalogItems
import almero.connector.powerbi.pbirs.model.ODataDataSets
import almero.connector.powerbi.pbirs.model.ODataDataSources
import almero.connector.powerbi.pbirs.utils.ContextClassLoaderSwapper

import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.util.Failure
import scala.util.Success

/**
 * baseUrl already ends with the API prefix when built through apply, and every endpoint path is
 * appended to it directly.
 */
class PbirsClient(baseUrl: String, ws: StandaloneAhcWSClient) {
  private val logger = LoggerFactory.getLogger(classOf[PbirsClient])

  def getCatalogItems(
      credential: Credential,
      top: Option[Integer] = None,
      skip: Option[Integer] = None,
      filter: Option[String] = None,
      count: Option[String] = None,
      orderBy: Option[String] = None,
      select: Option[String] = None
  )(implicit ec: ExecutionContext): Future[ODataCatalogItems] = {
    // Only options that are Some become query parameters, so top=Some(10) and filter=Some("x")
    // yield just $top=10 and $filter=x.
    val parameters = commonParameters(top, skip, filter, count, orderBy, select)

    ws.url(s"$baseUrl/CatalogItems")
      .withQueryStringParameters(parameters: _*)
      .addHttpHeaders("Content-Type" -> "application/json")
      .addHttpHeaders("Accept" -> "application/json")
      .withAuth(credential.username, credential.password, authScheme(credential))
      .get()
      .flatMap(checkResult)
      .andThen(logResponse("getCatalogItems"))
      .flatMap(readBody[ODataCatalogItems])

  }

  def getCatalogItem(catalogItemType: CatalogItemType, id: UUID, credential: Credential)(implicit
      ec: ExecutionContext
  ): Future[CatalogItem] = {

    // An unmapped type gives a failed Future and no request is sent; PowerBIReport with an id
    // targets PowerBIReports(id) under the base URL.
    routeOf(catalogItemType)
      .flatMap(route => request[CatalogItem]("getCatalogItem", s"$baseUrl/$route($id)", credential))
  }

  def getPowerBiReportEmbeddedDataSources(id: UUID, credential: Credential)(implicit
      ec: ExecutionContext
  ): Future[ODataDataSources] =
    request[ODataDataSources]("getPowerBiReportEmbeddedDataSources", s"$baseUrl/PowerBIReports($id)/DataSources", credential)

  def getReportEmbeddedDataSources(id: UUID, credential: Credential)(implicit ec: ExecutionContext): Future[ODataDataSources] =
    request[ODataDataSources]("getReportEmbeddedDataSources", s"$baseUrl/Reports($id)/DataSources", credential)

  def getReportSharedDatasets(id: UUID, credential: Credential)(implicit ec: ExecutionContext): Future[ODataDataSets] =
    request[ODataDataSets]("getReportSharedDatasets", s"$baseUrl/Reports($id)/SharedDatasets", credential)

  def getDataSetModelSchema(id: UUID, credential: Credential)(implicit ec: ExecutionContext): Future[DataSetSchema] =
    request[DataSetSchema]("getDataSetModelSchema", s"$baseUrl/DataSets($id)/Model.GetSchema", credential)

  /**
   * Shared GET path for endpoints with no query options; the implicit Reads picks the target type.
   * Status and JSON errors surface as PbirsException, while a failure from the WS call itself
   * passes through unchanged.
   */
  def request[A](requestName: String, url: String, credential: Credential)(implicit ec: ExecutionContext, reads: Reads[A]): Future[A] =
    ws.url(url)
      .addHttpHeaders("Content-Type" -> "application/json")
      .addHttpHeaders("Accept" -> "application/json")
      .withAuth(credential.username, credential.password, authScheme(credential))
      .get()
      .flatMap(checkResult)
      .andThen(logResponse(requestName))
      .flatMap(readBody[A])

  /**
   * Keys keep OData's dollar prefix, and orderBy is sent as lowercase $orderby; the order of the
   * result is fixed regardless of which options are set.
   */
  private def commonParameters(
      top: Option[Integer] = None,
      skip: Option[Integer] = None,
      filter: Option[String] = None,
      count: Option[String] = None,
      orderBy: Option[String] = None,
      select: Option[String] = None
  ): Seq[(String, String)] =
    Vector(
      top.map(i => "$top" -> i.toString),
      skip.map(i => "$skip" -> i.toString),
      filter.map(s => "$filter" -> s),
      count.map(s => "$count" -> s),
      orderBy.map(s => "$orderby" -> s),
      select.map(s => "$select" -> s)
    ).flatten

  /**
   * Returns a Future so that an unsupported type fails inside the flatMap chain instead of
   * throwing; any type not listed falls to the default case.
   */
  private def routeOf(catalogItemType: CatalogItemType): Future[String] = catalogItemType match {
    case Folder        => Future.successful("Folders")
    case Report        => Future.successful("Reports")
    case DataSource    => Future.successful("DataSources")
    case DataSet       => Future.successful("DataSets")
    case Resource      => Future.successful("Resources")
    case Kpi           => Future.successful("Kpis")
    case MobileReport  => Future.successful("MobileReports")
    case LinkedReport  => Future.successful("LinkedReports")
    case PowerBIReport => Future.successful("PowerBIReports")
    case ExcelWorkbook => Future.successful("ExcelWorkbooks")
    case _             => Future.failed(new IllegalArgumentException(s"pbirs_no_route_for_catalog_item_type: $catalogItemType"))

  }

  private def readBody[A](res: StandaloneWSRequest#Response)(implicit reads: Reads[A]): Future[A] =
    res.body(JsonBodyReadables.readableAsJson).validate[A] match {
      case JsSuccess(value, _) => Future.successful(value)
      // Each invalid path becomes one line such as "/value(0)/Id:", followed by its messages
      // indented as "    - message", all joined with newlines.
      case JsError(jsErrors) =>
        val message = jsErrors
          .flatMap { case (path, errs) =>
            (path.toString() + ":") +: errs.flatMap(err => err.messages.map(m => s"    - $m"))
          }
          .mkString("\n")
        Future.failed(PbirsException(message))
    }

  private def checkResult(res: StandaloneWSRequest#Response): Future[StandaloneWSRequest#Response] =
    // Only statuses 200 to 299 pass; a 3xx or any other status fails with the status, its text and
    // the raw body.
    if (200 <= res.status && res.status < 300)
      Future.successful(res)
    else
      Future.failed(PbirsException(s"${res.status} ${res.statusText}\n${res.body}"))

  /**
   * Written as a PartialFunction for andThen; on success the full body is logged at debug level.
   */
  private def logResponse(requestName: String): PartialFunction[scala.util.Try[StandaloneWSRequest#Response], Unit] = {
    case Success(value) => logger.debug(s"pbirs_response request=$requestName body=${value.body}")
    case Failure(t) =>
      logger.warnWithStackTraceIfDebug(s"pbirs_request_error request=$requestName", t)
  }

  /**
   * Matches every AuthScheme case one-to-one; the username and password are sent with whichever
   * scheme is chosen.
   */
  private def authScheme(credential: Credential): WSAuthScheme =
    credential.authScheme match {
      case AuthScheme.Basic    => WSAuthScheme.BASIC
      case AuthScheme.Digest   => WSAuthScheme.DIGEST
      case AuthScheme.Ntlm     => WSAuthScheme.NTLM
      case AuthScheme.Spnego   => WSAuthScheme.SPNEGO
      case AuthScheme.Kerberos => WSAuthScheme.KERBEROS
    }
}

object PbirsClient {
  private val apiPrefix = "/api/v2.0"

  def apply(baseUrl: URI): PbirsClient = ContextClassLoaderSwapper.withClassLoader(classOf[PbirsClient].getClassLoader) {
    // stripSuffix removes only one trailing slash, so a base path ending in /reports/ becomes
    // /reports/api/v2.0.
    val base = baseUrl.toASCIIString.stripSuffix("/").concat(apiPrefix)
    new PbirsClient(base, HttpClient.ws)
  }
}
