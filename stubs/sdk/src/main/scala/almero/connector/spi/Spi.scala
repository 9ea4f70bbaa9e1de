// Stand-in for the host's connector SDK: what a connector plug-in offers to the host.
package almero.connector.spi

import almero.connector.source._
import org.pf4j.ExtensionPoint

import scala.concurrent.Future
import scala.reflect.ClassTag
import scala.util.Try

trait DatastorageConnector

trait AsyncVisualizationCollect extends DatastorageConnector {
  def schemaShouldBeUpdated(sourceItemContext: SourceItemContext): Boolean
  def futureInventory(): Future[Iterator[SourcePath]]
  def futureExtractItems(nativePath: ZeePath): Future[Iterable[SourceItem]]
  def close(): Unit
}

// The extension point that the host looks up in each plug-in.
trait DatastorageConnectorFactory extends ExtensionPoint {
  def configuration: SourceConnectorConfiguration
  def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector]
}

final case class ItemCode(code: String)

object ItemCode {
  val visualizationCode: ItemCode = ItemCode("visualization")
  val datasetCode: ItemCode = ItemCode("dataset")
}

final case class SourceConnectorConfiguration(
    connectorId: ConnectorId,
    form: SourcePropertyForm,
    technicalMetadata: Seq[SourceTechnicalMetadata],
    sourceType: VisualizationType.type,
    canCollectFingerprint: Boolean,
    hasInventory: Boolean,
    itemCodes: Seq[String],
    canSynchronize: Boolean
)

object SourceConnectorConfiguration {
  private def implements[S: ClassTag, T: ClassTag]: Boolean =
    implicitly[ClassTag[S]].runtimeClass.isAssignableFrom(implicitly[ClassTag[T]].runtimeClass)

  // This SDK has no trait for collecting fingerprints, so no connector class can.
  def canCollectFingerprint[T: ClassTag]: Boolean = false

  // Inventory and synchronization both come with AsyncVisualizationCollect.
  def hasInventory[T: ClassTag]: Boolean = implements[AsyncVisualizationCollect, T]

  def canSynchronize[T: ClassTag]: Boolean = implements[AsyncVisualizationCollect, T]
}
