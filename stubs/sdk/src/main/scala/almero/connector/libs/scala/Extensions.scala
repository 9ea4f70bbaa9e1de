// Stand-in for the host's connector SDK: the Scala extensions that connectors use.
package almero.connector.libs.scala

import org.slf4j.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Try}

object Extensions {

  implicit class LoggerExtension(val logger: Logger) extends AnyVal {
    // The stack trace only when debug is on; otherwise the cause's message alone.
    def warnWithStackTraceIfDebug(message: String, t: Throwable): Unit =
      if (logger.isDebugEnabled) logger.warn(message, t) else logger.warn(s"$message: $t")
  }

  implicit class FutureExtension[T](val future: Future[T]) extends AnyVal {
    def mapFailure(f: Throwable => Throwable)(implicit ec: ExecutionContext): Future[T] =
      future.transform(identity, f)
  }

  implicit class TryExtension[T](val value: Try[T]) extends AnyVal {
    def mapFailure(f: Throwable => Throwable): Try[T] =
      value.recoverWith { case t => Failure(f(t)) }

    def onFailure(f: Throwable => Unit): Try[T] = {
      value.failed.foreach(f)
      value
    }
  }

  implicit class OptionExtension[T](val option: Option[T]) extends AnyVal {
    def toTry(message: String): Try[T] =
      option.toRight(new NoSuchElementException(message)).toTry

    def toFuture(message: String): Future[T] = Future.fromTry(toTry(message))
  }
}
