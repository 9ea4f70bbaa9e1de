// Stand-in for the host's connector SDK: the types of a dataset's fields.
package almero.connector.source.datatype

sealed trait DataType

case object BooleanType extends DataType
case object FloatType extends DataType
case object IntegerType extends DataType
case object StringType extends DataType
case object TimestampType extends DataType
case object UnknownType extends DataType
