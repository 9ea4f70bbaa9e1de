// Stand-in for the host program that loads connector plug-ins: it does the host's part and no more.
// It loads and starts one plug-in jar with PF4J, prints each DatastorageConnectorFactory's
// configuration, builds a connector from a connection properties file, runs the inventory, then
// extracts each inventory path (or the paths given) and prints what comes back.
package almero.stubs

import almero.connector.source._
import almero.connector.spi.{AsyncVisualizationCollect, DatastorageConnectorFactory}
import org.pf4j.DefaultPluginManager

import java.io.FileReader
import java.nio.file.{Path, Paths}
import java.util.Properties
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try, Using}

object Host {
  def main(args: Array[String]): Unit = {
    val code = args.toList match {
      case jar :: connection :: paths => run(Paths.get(jar), Paths.get(connection), paths)
      case _ =>
        System.err.println("usage: Host <plugin.jar> <connection.properties> [Type/<uuid> ...]")
        2
    }
    // The plug-in's HTTP client keeps threads alive, so the host ends the JVM itself.
    sys.exit(code)
  }

  def run(jar: Path, connection: Path, paths: Seq[String]): Int = {
    val manager = new DefaultPluginManager()
    val pluginId = manager.loadPlugin(jar.toAbsolutePath)
    manager.startPlugin(pluginId)
    val plugin = manager.getPlugin(pluginId)
    println(s"plug-in $pluginId ${plugin.getPluginState}: ${plugin.getPlugin.getClass.getName}")
    val factories = manager.getExtensions(classOf[DatastorageConnectorFactory], pluginId).asScala
    factories.foreach(printConfiguration)
    val codes = factories.map(connect(_, connection, paths))
    manager.stopPlugins()
    if (factories.isEmpty) 1 else codes.max
  }

  private def printConfiguration(factory: DatastorageConnectorFactory): Unit = {
    val conf = factory.configuration
    println(s"connector ${conf.connectorId.value}: form '${conf.form.label}'")
    conf.form.sections.foreach { section =>
      val properties = section.properties.map { p =>
        p.label + (if (p.values.nonEmpty) p.values.mkString(" [", ", ", "]") else "") + (if (p.secret) " (secret)" else "")
      }
      println(s"  section ${section.label}: ${properties.mkString(", ")}")
    }
    println(s"  technical metadata: ${conf.technicalMetadata.map(_.label).mkString(", ")}")
    println(s"  inventory ${conf.hasInventory}, synchronize ${conf.canSynchronize}, fingerprint ${conf.canCollectFingerprint}")
    println(s"  item codes: ${conf.itemCodes.mkString(", ")}")
  }

  private def connect(factory: DatastorageConnectorFactory, connection: Path, paths: Seq[String]): Int = {
    val properties = new Properties()
    Using.resource(new FileReader(connection.toFile))(properties.load)
    val values = PropertyValues(factory.configuration.form.sections.flatMap(_.properties).flatMap { p =>
      Option(properties.getProperty(p.key.name)).map(p.id -> SourceStringPropertyValue(_))
    }: _*)
    factory.newConnector(values, connection.getFileName.toString) match {
      case Failure(e) => failed("connector", e)
      case Success(c: AsyncVisualizationCollect) =>
        try collect(c, factory.configuration.technicalMetadata, paths) finally c.close()
      case Success(other) =>
        println(s"connector: ${other.getClass.getName} collects no visualizations")
        1
    }
  }

  private def collect(c: AsyncVisualizationCollect, metadata: Seq[SourceTechnicalMetadata], paths: Seq[String]): Int =
    await(c.futureInventory()).map(_.toVector) match {
      case Failure(e) => failed("inventory", e)
      case Success(inventory) =>
        println(s"inventory: ${inventory.size} item(s)")
        inventory.foreach(p => println(s"  ${p.zeePath.escapedValue}  ${p.displayPath.getOrElse("")}"))
        val targets =
          if (paths.nonEmpty) paths.map(p => p -> ZeePath.from(p.split('/').toSeq))
          else inventory.map(p => p.zeePath.escapedValue -> Success(p.zeePath))
        targets.map {
          case (name, Failure(e)) => failed(s"path $name", e)
          case (name, Success(path)) if !c.schemaShouldBeUpdated(SourceItemContext(path)) =>
            println(s"extract $name: schema up to date, skipped")
            0
          case (name, Success(path)) =>
            await(c.futureExtractItems(path)) match {
              case Failure(e) => failed(s"extract $name", e)
              case Success(items) =>
                println(s"extract $name: ${items.size} item(s)")
                items.foreach(printItem(_, metadata))
                0
            }
        }.maxOption.getOrElse(0)
    }

  private def printItem(item: SourceItem, metadata: Seq[SourceTechnicalMetadata]): Unit = {
    val (kind, details) = item match {
      case d: SourceDataset       => "dataset" -> d.fields.map(f => s"field ${f.position} ${f.name.value}: ${f.dataType} (${f.nativeType})")
      case v: SourceVisualization => "visualization" -> v.datasets.map(d => s"dataset ${d.escapedValue}")
    }
    println(s"  $kind '${item.name.value}' ${item.nativePath.escapedValue}")
    details.foreach(line => println(s"    $line"))
    item.technicalMetadata.entries.foreach { case (id, value) =>
      println(s"    ${metadata.find(_.id == id).fold(id.toString)(_.label)}: ${value.value}")
    }
    item.description.foreach(d => println(d.text.linesIterator.map("    | " + _).mkString("    description:\n", "\n", "")))
  }

  private def await[T](future: => Future[T]): Try[T] = Try(Await.result(future, 1.minute))

  private def failed(what: String, e: Throwable): Int = {
    println(s"$what failed: ${e.getClass.getSimpleName}: ${e.getMessage}")
    1
  }
}
