@file:JvmName("ContentExclusionStatusServiceKt")

package com.github.cyvotia.chat.contentExclusion

/**
 * Returns the shared instance of [ContentExclusionStatusService].
 */
fun ContentExclusionStatusService(): ContentExclusionStatusService =
    ContentExclusionStatusServiceProvider.get()
