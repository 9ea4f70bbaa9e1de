// Stand-in for the host's connector SDK: the items that a connector lists and extracts.
package almero.connector.source

import almero.connector.source.datatype.DataType

final case class SourcePath(zeePath: ZeePath, displayPath: Option[String])

final case class SourceItemContext(zeePath: ZeePath)

final case class SourceItemName(value: String)

final case class SourceDescription(text: String)

object SourceDescription {
  def from(text: Option[String]): Option[SourceDescription] = text.map(SourceDescription(_))
}

final case class SourceField(
    key: String,
    name: SourceItemName,
    dataType: DataType,
    nativeType: String,
    position: Int,
    nullable: Boolean
)

object SourceField {
  def useNameAsKey(name: SourceItemName, dataType: DataType, nativeType: String, position: Int, nullable: Boolean): SourceField =
    SourceField(name.value, name, dataType, nativeType, position, nullable)
}

sealed trait SourceItem {
  def name: SourceItemName
  def nativePath: ZeePath
  def technicalMetadata: PropertyValues
  def description: Option[SourceDescription]
}

final case class SourceVisualization(
    name: SourceItemName,
    nativePath: ZeePath,
    technicalMetadata: PropertyValues,
    description: Option[SourceDescription],
    datasets: Seq[ZeePath]
) extends SourceItem

final case class SourceDataset(
    name: SourceItemName,
    nativePath: ZeePath,
    fields: Seq[SourceField],
    technicalMetadata: PropertyValues,
    description: Option[SourceDescription]
) extends SourceItem
