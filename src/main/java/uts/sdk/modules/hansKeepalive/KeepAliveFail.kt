/*
 * Error contract for keep-alive failures, narrowing IUniError to a mutable numeric errCode.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uniapp.IUniError

interface KeepAliveFail : IUniError {
  override var errCode: Number
}
