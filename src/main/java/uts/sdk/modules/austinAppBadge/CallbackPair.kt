/*
 * Pairs a success handler and a fail handler, each taking a UTSJSONObject result.
 */
package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.UTSJSONObject

internal data class CallbackPair(
  val success: (result: UTSJSONObject) -> Unit,
  val fail: (result: UTSJSONObject) -> Unit
);
