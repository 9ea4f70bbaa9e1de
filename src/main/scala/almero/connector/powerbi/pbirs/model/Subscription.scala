/*
 * Holds one subscription record as an immutable case class whose sixteen fields are all optional
 * and default to None, so a value can be built from any subset of known fields.
 */
package almero.connector.powerbi.pbirs.model

import java.util.{Date, UUID}

/**
 * Omitted arguments become None, and copy changes only the named fields while keeping the others.
 */
case class Subscription(
  id: Option[UUID] = None,
  owner: Option[String] = None,
  isDataDriven: Option[Boolean] = None,
  description: Option[String] = None,
  report: Option[String] = None,
  isActive: Option[Boolean] = None,
  eventType: Option[String] = None,
  scheduleDescription: Option[String] = None,
  lastRunTime: Option[Date] = None,
  lastStatus: Option[String] = None,
  extensionSettings: Option[ExtensionSettings] = None,
  deliveryExtension: Option[String] = None,
  localizedDeliveryExtensionName: Option[String] = None,
  modifiedBy: Option[String] = None,
  modifiedDate: Option[Date] = None,
  parameterValues: Option[Seq[ParameterValue]] = None
)
