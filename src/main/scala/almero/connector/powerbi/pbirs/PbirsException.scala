/*
 * Unchecked error raised for non-2xx replies and JSON bodies that fail validation.
 */
package almero.connector.powerbi.pbirs

case class PbirsException(message: String) extends RuntimeException(message)
