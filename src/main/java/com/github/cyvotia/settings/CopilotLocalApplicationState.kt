/*
 * A plain state bean that CopilotLocalApplicationSettings persists as XML options.
 */
package com.github.cyvotia.settings

import com.intellij.util.xmlb.annotations.OptionTag
import java.time.ZonedDateTime
import kotlin.jvm.JvmField

class CopilotLocalApplicationState {
    /**
     * Written as text through ZonedDateTimeConverter; it is null when never set or when the stored
     * text fails to parse.
     */
    @OptionTag(value = "lastUpdateCheck", converter = ZonedDateTimeConverter::class)
    @JvmField
    var lastUpdateCheck: ZonedDateTime? = null

    @OptionTag("checkAgentNightlyChannel")
    @JvmField
    var checkAgentNightlyChannel: Boolean = true
}
