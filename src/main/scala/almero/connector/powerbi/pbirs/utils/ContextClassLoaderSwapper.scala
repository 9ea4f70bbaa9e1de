package almero.connector.powerbi.pbirs.utils

/** Helper which swap contextClassloader before executing callback then switch back to the original classloader.
  */
object ContextClassLoaderSwapper {

  def withClassLoader[T](classLoader: ClassLoader)(block: => T): T = {
    val originalClassLoader = Thread.currentThread.getContextClassLoader
    Thread.currentThread.setContextClassLoader(classLoader)
    try {
      // The by-name block is evaluated only here, after the swap.
      block
    } finally {
      // Restored in finally, so a throwing block never leaves the swapped loader installed.
      Thread.currentThread.setContextClassLoader(originalClassLoader)
    }
  }
}
