/*
 * Converts the stored ZonedDateTime setting to and from ISO zoned text for XML persistence, so
 * fromString can read back whatever toString wrote.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.xmlb.Converter
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

class ZonedDateTimeConverter : Converter<ZonedDateTime>() {


    companion object {
        private val LOG = Logger.getInstance(ZonedDateTimeConverter::class.java)
    }

    override fun fromString(value: String): ZonedDateTime? {
        return try {
            ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME)
        } catch (e: DateTimeParseException) {
            LOG.warn("Failed to parse LocalDateTime from string: $value")
            null
        }
    }

    override fun toString(value: ZonedDateTime): String {
        return value.format(DateTimeFormatter.ISO_ZONED_DATE_TIME)
    }
}
