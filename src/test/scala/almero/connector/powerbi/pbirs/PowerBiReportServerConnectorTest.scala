package almero.connector.powerbi.pbirs

import almero.connector.InvalidPathException
import almero.connector.powerbi.pbirs.PowerBiReportServerConnectorFactory._
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.AsyncVisualizationCollect
import almero.stubs.PbirsServer
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.net.URI
import java.nio.file.Paths
import java.util.concurrent.RejectedExecutionException
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

// Each job runs as the host joins it: the factory builds the connector, which talks through
// PbirsClient to the report server stand-in serving the sample catalog.
@TestInstance(Lifecycle.PER_CLASS)
class PowerBiReportServerConnectorTest {
  /**
   * Native paths in the Type/uuid form; the tests below find these ids in the sample catalog.
   */
  private val powerBiReport = "PowerBIReport/063cfa13-4b17-4edb-a8f8-b29f1da8d0e7"
  private val paginatedReport = "Report/7df853a4-9d40-4ad3-bbcf-70a4581951e2"
  private val mobileReport = "MobileReport/2522f894-410b-4641-8913-37611964d226"
  private val dataset = "DataSet/71fa2b51-6bb9-457f-9346-989aeb4fa8ed"

  private var server: HttpServer = _

  @BeforeAll
  def startServer(): Unit = server = PbirsServer.start(0, Paths.get("stubs/sample/catalog.json"), "pbirs", "pbirs-secret")

  @AfterAll
  def stopServer(): Unit = server.stop(0)

  /**
   * Overrides replace defaults by property: None removes the property, while Some("") keeps an
   * empty value, which newConnector still reports as missing.
   */
  private def connection(overrides: (SourceConnectionConfigurationProperty, Option[String])*): PropertyValues = {
    val values = Map(
      AuthenticationScheme -> Some("Basic"),
      Username -> Some("pbirs"),
      Password -> Some("pbirs-secret"),
      Url -> Some(s"http://127.0.0.1:${server.getAddress.getPort}/reports")
    ) ++ overrides
    PropertyValues(values.collect { case (p, Some(v)) => p.id -> SourceStringPropertyValue(v) }.toSeq: _*)
  }

  private def connector(overrides: (SourceConnectionConfigurationProperty, Option[String])*): AsyncVisualizationCollect =
    // newConnector gives a Try; get throws its failure here, and the cast throws
    // ClassCastException for a connector that is not an AsyncVisualizationCollect.
    new PowerBiReportServerConnectorFactory().newConnector(connection(overrides: _*), "test").get.asInstanceOf[AsyncVisualizationCollect]

  /**
   * Splits on every '/', so Report/<uuid> gives two parts; an empty part makes ZeePath.from fail
   * and get throw.
   */
  private def path(value: String): ZeePath = ZeePath.from(value.split('/').toSeq).get

  /**
   * A 30-second bound makes a hung request fail the test instead of blocking it.
   */
  private def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

  private def extract(value: String): Seq[SourceItem] = await(connector().futureExtractItems(path(value))).toSeq

  @Test
  def configurationDescribesTheConnectionForm(): Unit = {
    val conf = new PowerBiReportServerConnectorFactory().configuration
    assertEquals("PowerBIReportServer", conf.connectorId.value)
    assertEquals(
      Seq("Server" -> Seq("Report Server Url"), "Credentials" -> Seq("Authentication Scheme", "Username", "Password")),
      conf.form.sections.map(s => s.label -> s.properties.map(_.label))
    )
    // sections(1) is Credentials; its first property is the scheme enum, whose choices follow
    // AuthScheme.values in order.
    assertEquals(Seq("Basic", "Digest", "Ntlm", "Spnego", "Kerberos"), conf.form.sections(1).properties.head.values)
    assertEquals(Seq("PowerBI Path", "PowerBI Type", "PowerBI Id"), conf.technicalMetadata.map(_.label))
    assertTrue(conf.hasInventory && conf.canSynchronize)
  }

  @Test
  def newConnectorChecksTheConnectionInOrder(): Unit = {
    assertTrue(new PowerBiReportServerConnectorFactory().newConnector(connection(), "test").get.isInstanceOf[PowerBiReportServerConnector])
    def failure(overrides: (SourceConnectionConfigurationProperty, Option[String])*): String =
      new PowerBiReportServerConnectorFactory().newConnector(connection(overrides: _*), "test").failed.get.getMessage
    // Each case leaves several properties missing, so the message shows which is checked first:
    // scheme, then username, then password, then URL.
    assertEquals("Missing Authentication Scheme parameter", failure(AuthenticationScheme -> None, Username -> None, Url -> None))
    assertEquals("Missing Username parameter", failure(Username -> Some(""), Password -> None, Url -> None))
    assertEquals("Missing Password parameter", failure(Password -> None, Url -> Some("")))
    assertEquals("Missing Report Server Url parameter", failure(Url -> Some("")))
    // With every property present, the scheme goes through AuthScheme.parse, which is
    // case-sensitive, and its message comes through unchanged.
    assertEquals("pbirs_invalid_AuthScheme: basic", failure(AuthenticationScheme -> Some("basic")))
    // The space fails URI parsing; only the prefix is compared because the rest is the URI
    // exception's own text.
    assertTrue(failure(Url -> Some("http://127.0.0.1/re ports")).startsWith("Invalid Report Server Url parameter value: Illegal character"))
  }

  @Test
  def inventoryListsTheReportsAlone(): Unit = {
    // The catalog also holds the shared dataset, yet only the three reports are listed, each with
    // its folder path as display path.
    val inventory = await(connector().futureInventory()).toSeq
    assertEquals(
      Set(powerBiReport -> "/Sales/Revenue Dashboard", paginatedReport -> "/Sales/Monthly Invoices", mobileReport -> "/Sales/Sales Mobile"),
      inventory.map(p => p.zeePath.escapedValue -> p.displayPath.get).toSet
    )
    // The size check catches duplicates that the Set comparison above would hide.
    assertEquals(3, inventory.size)
  }

  @Test
  def catalogItemsComeInTheOrderAsked(): Unit = {
    // The client is called directly, outside the connector, with its own base URL and an explicit
    // execution context.
    val client = PbirsClient(new URI(s"http://127.0.0.1:${server.getAddress.getPort}/reports"))
    val items = await(client.getCatalogItems(Credential("pbirs", "pbirs-secret", AuthScheme.Basic), orderBy = Some("Name"))(ExecutionContext.global))
    val names = items.value.get.flatMap(_.name)
    // Comparing with the sorted list shows the order asked through orderBy; flatMap drops items
    // without a name from the comparison.
    assertEquals(names.sorted, names)
  }

  @Test
  def closeShutsTheConnectorThreadDown(): Unit = {
    val c = connector()
    // The first inventory shows the connector worked; after close its executor refuses new work,
    // and assertThrows catches the RejectedExecutionException whether it is thrown on submitting
    // or from the await.
    await(c.futureInventory())
    c.close()
    assertThrows(classOf[RejectedExecutionException], () => await(c.futureInventory()))
  }

  @Test
  def extractionTurnsEachReportIntoItems(): Unit = {
    // The pattern fixes count, order and kinds: the paginated report yields its shared dataset
    // first, then the visualization; any other shape throws MatchError.
    val Seq(shared: SourceDataset, paginated: SourceVisualization) = extract(paginatedReport)
    assertEquals(dataset, shared.nativePath.escapedValue)
    assertEquals("Invoices", shared.name.value)
    assertEquals(
      Seq("InvoiceId" -> IntegerType, "Customer" -> StringType, "Amount" -> FloatType, "Paid" -> BooleanType, "IssuedOn" -> TimestampType),
      shared.fields.map(f => f.name.value -> f.dataType)
    )
    assertEquals(Seq(dataset), paginated.datasets.map(_.escapedValue))
    // With no text of its own, the description starts at the data-source section: a type line,
    // then one line per connection pair.
    assertEquals(Some("Linked to datasources\n\nData Source Type SQL\nServer: sqlprod\nDatabase: Invoices\n"), paginated.description.map(_.text))

    val Seq(dashboard: SourceVisualization) = extract(powerBiReport)
    assertEquals("Revenue Dashboard", dashboard.name.value)
    val text = dashboard.description.get.text
    // The Power BI report's own description comes first; an Import source notes its mode after the
    // type, and a bare file path shows as a File line.
    assertTrue(text.startsWith("Revenue by region and month\n\nLinked to datasources\n\n"), text)
    assertTrue(text.contains("Data Source Type SQL (Import)\nserver: sqlprod\ndatabase: Revenue\n"), text)
    assertTrue(text.contains("File: C:\\Finance\\targets.xlsx\n"), text)

    val Seq(mobile: SourceVisualization) = extract(mobileReport)
    // A mobile report yields one visualization with no datasets and no description.
    assertEquals(("Sales Mobile", Nil, None), (mobile.name.value, mobile.datasets, mobile.description))
  }

  @Test
  def extractionRejectsWhatItCannotServe(): Unit = {
    // By default each call builds a fresh connector; assertThrows accepts any Exception subtype
    // and returns it for further checks.
    def failure(value: String, c: AsyncVisualizationCollect = connector()): Throwable =
      assertThrows(classOf[Exception], () => await(c.futureExtractItems(path(value))))
    // The cast fails the test with ClassCastException if the error is of another type.
    def pathError(value: String): String = failure(value).asInstanceOf[InvalidPathException].getMessage

    // The uuid is the Power BI report's, so only the type part is wrong.
    assertEquals("pbirs_invalid_catalog-item-type: Dashboard", pathError("Dashboard/063cfa13-4b17-4edb-a8f8-b29f1da8d0e7"))
    // DataSet is a known type but not a visualization, so it cannot be extracted by itself.
    assertEquals("pbirs_not_visualization_catalog-item-type: DataSet", pathError(dataset))
    assertEquals("pbirs_invalid_uuid: not-a-uuid", pathError("Report/not-a-uuid"))
    // Four parts instead of Type/uuid.
    assertEquals("pbirs_invalid_path_pattern", pathError(s"$paginatedReport/$dataset"))
    val unauthorized = failure(paginatedReport, connector(Password -> Some("wrong")))
    assertTrue(unauthorized.isInstanceOf[PbirsException] && unauthorized.getMessage.startsWith("401 "), unauthorized.toString)
  }

  @Test
  def onlyTypeAndIdPathsHaveTheirSchemaUpdated(): Unit = {
    val c = connector()
    // Only a two-part Type/uuid path asks for a schema update; a longer path gets false.
    assertTrue(c.schemaShouldBeUpdated(SourceItemContext(path(paginatedReport))))
    assertFalse(c.schemaShouldBeUpdated(SourceItemContext(path(s"$paginatedReport/71fa2b51-6bb9-457f-9346-989aeb4fa8ed"))))
  }
}
