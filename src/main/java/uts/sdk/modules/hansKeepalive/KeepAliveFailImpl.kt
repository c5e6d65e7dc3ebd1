/*
 * Concrete keep-alive error whose message is the non-empty override if given, otherwise the text
 * KeepAliveErrors holds for errCode, or an empty string.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uniapp.UniError

open class KeepAliveFailImpl(
  errCode: Number,
  overrideMessage: String? = null,
) : UniError(), KeepAliveFail {
  override lateinit var errCode: Number

  init {
    errSubject = UniErrorSubject
    this.errCode = errCode
    var resolvedMessage = overrideMessage
    if (resolvedMessage == null || resolvedMessage.isEmpty()) {
      resolvedMessage = KeepAliveErrors[errCode] ?: ""
    }
    errMsg = resolvedMessage
  }
}
