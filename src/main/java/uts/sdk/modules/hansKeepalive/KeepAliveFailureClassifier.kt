/*
 * Maps exceptions thrown while starting a foreground service, or while promoting one to the
 * foreground, to native failure codes and messages. Both functions test the exception type and
 * fall back to a generic code for each phase. Only foregroundPromotion gives
 * IllegalArgumentException its own code. Android's ForegroundServiceStartNotAllowedException
 * subclasses IllegalStateException, so it lands on 9012013.
 */
package uts.sdk.modules.hansKeepalive

internal object KeepAliveFailureClassifier {
  fun startDispatch(throwable: Throwable): KeepAliveNativeFailure {
    return when (throwable) {
      is SecurityException -> failure(
        code = 9012014,
        message = "foreground service permission or declared type was rejected",
        error = throwable
      )
      is IllegalStateException -> failure(
        code = 9012013,
        message = "foreground service start is not allowed from the current background state",
        error = throwable
      )
      else -> failure(
        code = 9012003,
        message = "failed to start foreground service",
        error = throwable
      )
    }
  }

  fun foregroundPromotion(throwable: Throwable): KeepAliveNativeFailure {
    return when (throwable) {
      is SecurityException -> failure(
        code = 9012014,
        message = "foreground service permission or declared type was rejected",
        error = throwable
      )
      is IllegalArgumentException -> failure(
        code = 9012008,
        message = "foreground service type is not supported by the current system",
        error = throwable
      )
      is IllegalStateException -> failure(
        code = 9012013,
        message = "foreground service start is not allowed from the current background state",
        error = throwable
      )
      else -> failure(
        code = 9012004,
        message = "failed to create foreground notification",
        error = throwable
      )
    }
  }

  private fun failure(code: Int, message: String, error: Throwable): KeepAliveNativeFailure {
    // For "failed to start foreground service" and an exception message of " boom ", the result is
    // "failed to start foreground service: boom"; a null, blank or identical detail leaves the
    // bare message.
    val detail = error.message?.trim().orEmpty()
    val resolvedMessage = if (detail.isEmpty() || detail == message) message else "$message: $detail"
    return KeepAliveNativeFailure(code = code, message = resolvedMessage)
  }
}
