/*
 * Holds a dataset field's name together with its data type, given as a ReportParameterType.
 */
package almero.connector.powerbi.pbirs.model

case class DataSetField(
    name: String,
    dataType: ReportParameterType
)
