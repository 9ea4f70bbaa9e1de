// Stand-in for the host's connector SDK: the name under which a connection property is stored.
package almero.connector.config

final case class ConfigPropertyKey(name: String)
