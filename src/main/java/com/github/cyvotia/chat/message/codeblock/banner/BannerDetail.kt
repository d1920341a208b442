/*
 * One banner detail: a required title plus an optional description that defaults to empty.
 */
package com.github.cyvotia.chat.message.codeblock.banner

data class BannerDetail(
    val title: String,
    val description: String? = "",
)
