// Stand-in for the IDE platform (not the real library): a logger over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = delegate.isLoggable(Level.FINE)

  fun debug(message: String) {
    delegate.log(Level.FINE, message)
  }

  fun debug(message: String, t: Throwable?) {
    delegate.log(Level.FINE, message, t)
  }

  fun info(message: String) {
    delegate.log(Level.INFO, message)
  }

  fun warn(message: String, t: Throwable? = null) {
    delegate.log(Level.WARNING, message, t)
  }

  fun error(message: String, t: Throwable? = null) {
    delegate.log(Level.SEVERE, message, t)
  }

  fun error(t: Throwable) {
    delegate.log(Level.SEVERE, t.message, t)
  }

  fun warn(t: Throwable) {
    delegate.log(Level.WARNING, t.message, t)
  }

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)
  }

  val isTraceEnabled: Boolean
    get() = delegate.isLoggable(Level.FINEST)

  fun trace(message: String) {
    delegate.log(Level.FINEST, message)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}
