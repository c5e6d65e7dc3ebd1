/*
 * A UTS-serializable event: id, type and timestamp must be non-null, while detail, errorCode and
 * payload default to null.
 */
package uts.sdk.modules.hansKeepalive

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class KeepAliveEvent(
  @field:JsonNotNull
  open var id: String,

  @field:JsonNotNull
  open var type: String,

  @field:JsonNotNull
  open var timestamp: Number,

  open var detail: String? = null,

  open var errorCode: Number? = null,

  open var payload: String? = null
) : UTSObject()
