/*
 * Checks that the built plug-in loads through PF4J: it builds a plug-in folder from the compiled
 * classes and starts a DefaultPluginManager on it. It then asserts that the plug-in started, is a
 * PowerBiPlugin, and offers one DatastorageConnectorFactory loaded by its own class loader.
 */
package almero.connector.powerbi

import almero.connector.powerbi.pbirs.PowerBiReportServerConnectorFactory
import almero.connector.spi.DatastorageConnectorFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.pf4j.{DefaultPluginManager, PluginState}

import java.nio.file.{Files, Paths}
import scala.jdk.CollectionConverters._

class PowerBiPluginTest {

  @Test
  def pluginLoadsThroughPf4jAndYieldsTheFactory(): Unit = {
    // A plug-in folder under target/ as PF4J reads one: the descriptor beside the built classes.
    val classes = Paths.get(classOf[PowerBiPlugin].getProtectionDomain.getCodeSource.getLocation.toURI)
    val plugins = Files.createTempDirectory(classes.getParent, "plugins")
    val plugin = Files.createDirectory(plugins.resolve("powerbi"))
    // The links point at the build output itself, so the classes and plugin.properties come from
    // the same build.
    Files.createSymbolicLink(plugin.resolve("classes"), classes)
    Files.createSymbolicLink(plugin.resolve("plugin.properties"), classes.resolve("plugin.properties"))

    val manager = new DefaultPluginManager(plugins)
    manager.loadPlugins()
    manager.startPlugins()
    // The id must match the one the descriptor declares; for an unknown id PF4J's getPlugin gives
    // null and the next line fails.
    val wrapper = manager.getPlugin("almero.connector.powerbi")
    assertEquals(PluginState.STARTED, wrapper.getPluginState)
    assertEquals(classOf[PowerBiPlugin].getName, wrapper.getPlugin.getClass.getName)

    val factories = manager.getExtensions(classOf[DatastorageConnectorFactory], wrapper.getPluginId).asScala
    assertEquals(Seq(classOf[PowerBiReportServerConnectorFactory].getName), factories.map(_.getClass.getName))
    // The same loader shows the factory came from the plug-in and not from the test classpath,
    // which holds the class too.
    assertSame(wrapper.getPluginClassLoader, factories.head.getClass.getClassLoader)
    manager.stopPlugins()
  }
}
