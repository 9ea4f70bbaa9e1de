// Stand-in for the host's connector SDK: a connector's configuration form and property values.
package almero.connector.source

import almero.connector.config.ConfigPropertyKey
import almero.connector.source.datatype.{DataType, StringType}

import java.util.UUID

final case class ConnectorId(value: String)

case object VisualizationType

final case class SourceStringPropertyValue(value: String)

// Values by property id, in the order they were given.
final class PropertyValues(val entries: Vector[(UUID, SourceStringPropertyValue)]) {
  // Adds the entry only when its value is defined.
  def :+(entry: (UUID, Option[String])): PropertyValues =
    entry._2.fold(this)(v => new PropertyValues(entries :+ (entry._1 -> SourceStringPropertyValue(v))))

  def apply(property: SourceConnectionConfigurationProperty): Option[String] =
    entries.collectFirst { case (id, value) if id == property.id => value.value }
}

object PropertyValues {
  def apply(entries: (UUID, SourceStringPropertyValue)*): PropertyValues = new PropertyValues(entries.toVector)
}

final case class SourceTechnicalMetadata(id: UUID, label: String, dataType: DataType)

object SourceTechnicalMetadata {
  def string(id: UUID, label: String): SourceTechnicalMetadata = SourceTechnicalMetadata(id, label, StringType)
}

// Every property here is required; `values` are an enum's choices, `secret` marks a password.
final case class SourceConnectionConfigurationProperty(
    id: UUID,
    key: ConfigPropertyKey,
    label: String,
    values: Seq[String],
    secret: Boolean
)

object SourceConnectionConfigurationProperty {
  def requiredString(id: UUID, key: ConfigPropertyKey, label: String): SourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty(id, key, label, Vector.empty, secret = false)

  def requiredEnum(id: UUID, key: ConfigPropertyKey, label: String, values: Seq[String]): SourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty(id, key, label, values, secret = false)

  def requiredPassword(id: UUID, key: ConfigPropertyKey, label: String): SourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty(id, key, label, Vector.empty, secret = true)
}

class SourceSection(val label: String, val properties: Vector[SourceConnectionConfigurationProperty])

class SourcePropertyForm(val id: UUID, val label: String, val sections: Vector[SourceSection])
