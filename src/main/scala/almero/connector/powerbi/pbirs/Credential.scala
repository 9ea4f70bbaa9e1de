/*
 * Holds a username, password and authentication scheme as one value.
 */
package almero.connector.powerbi.pbirs

private[pbirs] case class Credential(username: String, password: String, authScheme: AuthScheme)
