package uts.sdk.modules.austinAppBadge

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 应用角标与通知联动同步策略参数
 */
class BadgeNotificationOptions(
    @JsonNotNull
    var count: Number, // 同步角标数量（会被归一为 >=0）
    var title: String? = null, // 通知标题，默认“未读消息提醒”
    var content: String? = null, // 通知内容，默认“你有新的未读消息”
    var notificationId: Number? = null, // 通知 ID，默认 9001
    var channelId: String? = null, // 通知渠道 ID，默认 "austin_app_badge_channel"
    var channelName: String? = null // 通知渠道名，默认 "应用角标同步"
) : UTSObject()
