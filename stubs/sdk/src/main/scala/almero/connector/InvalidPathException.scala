// Stand-in for the host's connector SDK: the error for an item path that a connector can't serve.
package almero.connector

import almero.connector.source.ZeePath

class InvalidPathException(val path: ZeePath, message: String) extends Exception(message)
