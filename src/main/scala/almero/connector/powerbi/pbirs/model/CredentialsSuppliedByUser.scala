/*
 * Holds optional settings for user-supplied credentials; both fields default to None when omitted.
 */
package almero.connector.powerbi.pbirs.model

case class CredentialsSuppliedByUser(displayText: Option[String] = None, useAsWindowsCredentials: Option[Boolean] = None) {}
