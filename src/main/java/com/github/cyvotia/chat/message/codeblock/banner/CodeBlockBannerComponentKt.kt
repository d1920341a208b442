@file:JvmName("CodeBlockBannerComponentKt")

package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.chat.message.NotificationStyle

/**
 * Map of banner styles for each banner type.
 */
internal val banners: Map<BannerType, NotificationStyle> = mapOf(
    BannerType.WARNING to NotificationStyle.Warning
)
