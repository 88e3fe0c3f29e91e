// Stands in for the host editor's logging (fleet.util.logging) on java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  fun isDebugEnabled() = logger.isLoggable(Level.FINE)

  fun debug(message: String) = logger.fine(message)

  fun info(message: () -> String) = logger.info(message)
}

object KLoggers {
  // Named after the file whose code holds the lambda.
  fun logger(owner: () -> Unit) = KLogger(Logger.getLogger(owner.javaClass.name.substringBefore('$')))
}
