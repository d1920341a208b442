package com.github.cyvotia.chat.message.codeblock.banner

/**
 * Types of banners, at this time only warnings are supported.
 */
enum class BannerType {
    /**
     * Every value needs an entry in banners, or its banner stays hidden.
     */
    WARNING
}
