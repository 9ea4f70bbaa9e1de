/*
 * Immutable record of an optional name, value and field-reference flag, each defaulting to None.
 */
package almero.connector.powerbi.pbirs.model

case class ParameterValue(
    name: Option[String] = None,
    value: Option[String] = None,
    isValueFieldReference: Option[Boolean] = None
)
