/*
 * Immutable record listing a data set's fields, defaulting to an empty Vector.
 */
package almero.connector.powerbi.pbirs.model

case class DataSetSchema(
    fields: Seq[DataSetField] = Vector.empty
)
