package almero.connector.powerbi

import org.pf4j.{ Plugin, PluginWrapper }

// Entry Point of the Plugin
class PowerBiPlugin(wrapper: PluginWrapper) extends Plugin(wrapper) {

  // Logged once per instance, when PF4J constructs the plugin from its wrapper.
  log.debug("Plugin almero.connector.powerbi created")

}
