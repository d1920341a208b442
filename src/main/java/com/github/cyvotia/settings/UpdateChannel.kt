package com.github.cyvotia.settings

/**
 * Plugin update channels offered on the General settings page. url is the custom plugin
 * repository of the channel; Stable uses the default Marketplace.
 */
enum class UpdateChannel(val displayName: String, val url: String?) {
    Stable("Stable", null),
    Nightly("Nightly", "https://plugins.jetbrains.com/plugins/nightly/17718");

    override fun toString(): String = displayName
}
