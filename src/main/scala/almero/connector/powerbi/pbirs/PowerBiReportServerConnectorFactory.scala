/*
 * Describes and builds a connector for a Power BI Report Server source. The companion object
 * defines the connection fields (server URL, authentication scheme, username, password) and three
 * technical metadata properties. The factory's configuration lays those fields out as a
 * two-section form and declares the connector's capabilities. newConnector reads the same fields
 * back from the user's property values, validates them, and builds a PowerBiReportServerConnector
 * only if every check passes, returning any failure as a failed Try instead of throwing.
 */
package almero.connector.powerbi.pbirs

import almero.connector.config.ConfigPropertyKey
import almero.connector.libs.scala.Extensions.{OptionExtension, TryExtension}
import almero.connector.source.SourceConnectionConfigurationProperty.{requiredEnum, requiredPassword, requiredString}
import almero.connector.source._
import almero.connector.spi.{DatastorageConnector, DatastorageConnectorFactory, ItemCode, SourceConnectorConfiguration}
import almero.connector.spi.SourceConnectorConfiguration.{canCollectFingerprint, canSynchronize, hasInventory}

import java.net.URI
import java.util.UUID
import scala.util.Try

class PowerBiReportServerConnectorFactory extends DatastorageConnectorFactory {
  /**
   * The form has a "Server" section holding the URL and a "Credentials" section holding scheme,
   * username and password. The collect-fingerprint, inventory and synchronize capabilities are
   * derived from the PowerBiReportServerConnector type. Items are limited to the visualization and
   * dataset codes.
   */
  override def configuration: SourceConnectorConfiguration =
    SourceConnectorConfiguration(
      PowerBiReportServerConnectorFactory.connectorId,
      new SourcePropertyForm(
        UUID.fromString("e7b71097-3b6f-494d-ae43-e902493a1f73"),
        PowerBiReportServerConnectorFactory.label,
        Vector(
          new SourceSection(
            "Server",
            Vector(PowerBiReportServerConnectorFactory.Url)
          ),
          new SourceSection(
            "Credentials",
            Vector(
              PowerBiReportServerConnectorFactory.AuthenticationScheme,
              PowerBiReportServerConnectorFactory.Username,
              PowerBiReportServerConnectorFactory.Password
            )
          )
        )
      ),
      Vector(PowerBiReportServerConnectorFactory.PowerBiPath, PowerBiReportServerConnectorFactory.PowerBiType, PowerBiReportServerConnectorFactory.PowerBiId),
      VisualizationType,
      canCollectFingerprint[PowerBiReportServerConnector],
      hasInventory[PowerBiReportServerConnector],
      List(ItemCode.visualizationCode.code, ItemCode.datasetCode.code),
      canSynchronize[PowerBiReportServerConnector]
    )

  /**
   * Checks run in this order: scheme, username, password, URL. The first failure stops the chain,
   * so a blank username is reported even when the URL is also missing. Username, password and URL
   * treat an empty string as missing, while the scheme string goes straight to AuthScheme.parse.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector] =
    for {
      authSchemeConf <- connection(PowerBiReportServerConnectorFactory.AuthenticationScheme).toTry(s"Missing ${PowerBiReportServerConnectorFactory.AuthenticationScheme.label} parameter")
      authScheme <- AuthScheme.parse(authSchemeConf)
      username <- connection(PowerBiReportServerConnectorFactory.Username).filter(_.nonEmpty).toTry(s"Missing ${PowerBiReportServerConnectorFactory.Username.label} parameter")
      password <- connection(PowerBiReportServerConnectorFactory.Password).filter(_.nonEmpty).toTry(s"Missing ${PowerBiReportServerConnectorFactory.Password.label} parameter")
      credential = Credential(username, password, authScheme)
      url <- connection(PowerBiReportServerConnectorFactory.Url)
        .filter(_.nonEmpty)
        .toTry(s"Missing ${PowerBiReportServerConnectorFactory.Url.label} parameter")
        .flatMap(raw => Try(new URI(raw)).mapFailure(f => new IllegalArgumentException(s"Invalid ${PowerBiReportServerConnectorFactory.Url.label} parameter value: ${f.getMessage}")))
    } yield new PowerBiReportServerConnector(connection, PbirsClient(url), credential)
}

object PowerBiReportServerConnectorFactory {
  val label = "PowerBI Report Server"

  val connectorId = new ConnectorId("PowerBIReportServer")

  val Url = requiredString(
    id = UUID.fromString("8233e646-43f8-4c00-942a-a61fb8bc12ad"),
    key = ConfigPropertyKey("connection.url"),
    label = "Report Server Url"
  )

  /**
   * The offered choices are the toString names of AuthScheme.values, and newConnector hands the
   * chosen name to AuthScheme.parse.
   */
  val AuthenticationScheme = requiredEnum(
    id = UUID.fromString("c3401906-f0ab-41d6-bbcb-c381d5760695"),
    key = ConfigPropertyKey("connection.authentication_scheme"),
    label = "Authentication Scheme",
    values = AuthScheme.values.map(_.toString)
  )

  val Username = requiredString(
    id = UUID.fromString("c6d21afc-251c-482e-a629-f561855cefef"),
    key = ConfigPropertyKey("connection.username"),
    label = "Username"
  )

  val Password = requiredPassword(
    id = UUID.fromString("35998f42-8741-4e1c-bdc9-796c18e155a9"),
    key = ConfigPropertyKey("connection.password"),
    label = "Password"
  )

  /**
   * Each metadata property, like each form field, has a literal UUID, so its id stays the same
   * every time the configuration is built.
   */
  val PowerBiType = SourceTechnicalMetadata.string(UUID.fromString("f4f013ed-a2c5-4eb6-b839-d03ccdaee351"), "PowerBI Type")
  val PowerBiId = SourceTechnicalMetadata.string(UUID.fromString("fc97a2b2-426d-4a11-8616-891d2f85474e"), "PowerBI Id")
  val PowerBiPath = SourceTechnicalMetadata.string(UUID.fromString("01245d45-0bf9-4a41-ba8a-9f61aa8d237f"), "PowerBI Path")
}
