// Stand-in for a Power BI Report Server: serves, on 127.0.0.1 and with Basic authentication, the
// part of REST API v2.0 that the plug-in calls, every answer computed from a catalog JSON file.
// The file holds {"value": [catalog items]}; an item may also carry links that are not served as
// properties: "DataSources" and "SharedDatasets" (ids of other items) and, on a dataset, "Fields".
package almero.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.Base64

object PbirsServer {
  private val links = Seq("DataSources", "SharedDatasets", "Fields")

  // Route -> catalog item type, as the client addresses single items.
  private val routes = Map(
    "Folders" -> "Folder",
    "Reports" -> "Report",
    "DataSources" -> "DataSource",
    "DataSets" -> "DataSet",
    "Resources" -> "Resource",
    "Kpis" -> "Kpi",
    "MobileReports" -> "MobileReport",
    "LinkedReports" -> "LinkedReport",
    "PowerBIReports" -> "PowerBIReport",
    "ExcelWorkbooks" -> "ExcelWorkbook"
  )

  private val Api = "(.*/api/v2\\.0)/(.+)".r
  private val ItemRoute = "(\\w+)\\(([^)]*)\\)(?:/(.+))?".r
  private val TypeTerm = "Type eq Model\\.CatalogItemType'(\\w+)'".r

  private final case class Reply(status: Int, body: JsValue)

  def main(args: Array[String]): Unit = args match {
    case Array(port, catalog, user, password) =>
      val server = start(port.toInt, Paths.get(catalog), user, password)
      println(s"pbirs stand-in serving $catalog on http://127.0.0.1:${server.getAddress.getPort}/reports/api/v2.0")
    case _ =>
      System.err.println("usage: PbirsServer <port> <catalog.json> <user> <password>")
      sys.exit(2)
  }

  /** Starts the server on 127.0.0.1 (port 0 takes a free one); stop it with `stop(0)`. */
  def start(port: Int, catalog: Path, user: String, password: String): HttpServer = {
    val items = (Json.parse(Files.readAllBytes(catalog)) \ "value").as[Seq[JsObject]]
    val credentials = "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes(UTF_8))
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      try {
        val reply =
          if (exchange.getRequestHeaders.getFirst("Authorization") != credentials) {
            exchange.getResponseHeaders.add("WWW-Authenticate", "Basic realm=\"pbirs\"")
            Reply(401, error("Unauthorized"))
          } else if (exchange.getRequestMethod != "GET") Reply(405, error("Method not allowed"))
          else answer(items, exchange.getRequestURI.getPath, query(exchange.getRequestURI.getRawQuery))
        val bytes = Json.toBytes(reply.body)
        exchange.getResponseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.length.toLong)
        exchange.getResponseBody.write(bytes)
      } finally exchange.close()
    })
    server.start()
    server
  }

  private def answer(items: Seq[JsObject], path: String, query: Map[String, String]): Reply = {
    def byId(id: String) = items.find(i => (i \ "Id").asOpt[String].exists(_.equalsIgnoreCase(id)))
    def typeOf(item: JsObject) = (item \ "Type").asOpt[String]
    def linked(item: JsObject, link: String) =
      Reply(200, Json.obj("value" -> (item \ link).asOpt[Seq[String]].getOrElse(Nil).flatMap(byId).map(served)))

    path match {
      case Api(base, "CatalogItems") =>
        query.get("$filter").map(typeFilter) match {
          case Some(None) => Reply(400, error(s"Unsupported filter: ${query("$filter")}"))
          case filter =>
            val kept = items.filter(i => filter.flatten.forall(types => typeOf(i).exists(types.contains)))
            val ordered = query.get("$orderby").fold(kept)(orderBy(kept, _))
            val page = ordered.drop(query.get("$skip").fold(0)(_.toInt)).take(query.get("$top").fold(Int.MaxValue)(_.toInt))
            val select = query.get("$select").map(_.split(',').map(_.trim).toSet)
            Reply(200, Json.obj(
              "@odata.context" -> s"$base/$$metadata#CatalogItems",
              "value" -> page.map(i => JsObject(served(i).fields.filter(f => select.forall(_(f._1)))))
            ))
        }
      case Api(base, ItemRoute(route, id, sub)) =>
        byId(id).filter(i => routes.get(route).exists(typeOf(i).contains)) match {
          case None => Reply(404, error(s"No $route item of id $id"))
          case Some(item) =>
            (route, Option(sub)) match {
              case (_, None) => Reply(200, served(item) + ("@odata.context" -> JsString(s"$base/$$metadata#CatalogItems/$$entity")))
              case ("PowerBIReports" | "Reports", Some("DataSources")) => linked(item, "DataSources")
              case ("Reports", Some("SharedDatasets"))                 => linked(item, "SharedDatasets")
              case ("DataSets", Some("Model.GetSchema"))               => Reply(200, Json.obj("Fields" -> (item \ "Fields").toOption.getOrElse[JsValue](JsArray())))
              case (_, Some(other))                                    => Reply(404, error(s"No resource $other on $route"))
            }
        }
      case _ => Reply(404, error(s"No resource at $path"))
    }
  }

  // The item types that a `$filter` of Type terms joined by " or " allows; None when it says more.
  private def typeFilter(filter: String): Option[Set[String]] = {
    val terms = filter.split(" or ").toSeq.map(_.trim)
    val types = terms.collect { case TypeTerm(t) => t }
    if (types.size == terms.size) Some(types.toSet) else None
  }

  // The items sorted by the one property that an `$orderby` names, then "asc" (the default) or "desc".
  private def orderBy(items: Seq[JsObject], option: String): Seq[JsObject] = {
    val (property, direction) = option.trim.span(_ != ' ')
    val sorted = items.sortBy(i => (i \ property).asOpt[String].getOrElse(""))
    if (direction.trim.equalsIgnoreCase("desc")) sorted.reverse else sorted
  }

  private def served(item: JsObject): JsObject = JsObject(item.fields.filterNot(f => links.contains(f._1)))

  private def query(raw: String): Map[String, String] =
    Option(raw).toSeq.flatMap(_.split('&')).filter(_.nonEmpty).map { pair =>
      val (k, v) = pair.span(_ != '=')
      URLDecoder.decode(k, UTF_8) -> URLDecoder.decode(v.drop(1), UTF_8)
    }.toMap

  private def error(message: String): JsValue = Json.obj("error" -> Json.obj("message" -> message))
}
