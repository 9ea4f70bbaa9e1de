/*
 * Holds optional credential settings stored on the server; every field defaults to None, so
 * callers set only what applies.
 */
package almero.connector.powerbi.pbirs.model

case class CredentialsStoredInServer(userName: Option[String] = None, password: Option[String] = None,
                                     useAsWindowsCredentials: Option[Boolean] = None,
                                     impersonateAuthenticatedUser: Option[Boolean] = None) {}
