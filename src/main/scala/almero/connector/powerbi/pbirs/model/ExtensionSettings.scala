/*
 * Pairs an optional extension string with optional parameter values; both default to None.
 */
package almero.connector.powerbi.pbirs.model

case class ExtensionSettings(
    extension: Option[String] = None,
    parameterValues: Option[ParameterValue] = None
)
