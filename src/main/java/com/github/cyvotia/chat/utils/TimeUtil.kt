/*
 * Turns instants into readable text: either a relative phrase built from the largest nonzero
 * calendar unit plus the next finer one, or an absolute month, day, year and hour:minute stamp in
 * a chosen time zone.
 */
package com.github.cyvotia.chat.utils

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.periodUntil
import kotlinx.datetime.toLocalDateTime
import java.time.format.TextStyle
import java.util.Locale

private fun DateTimePeriod.timeAgo(): String {
  val years = Time(years, "year")
  val months = Time(months, "month")
  val days = Time(days, "day")
  val hours = Time(hours, "hour")
  val minutes = Time(minutes, "minute")

  // Picks the largest set unit and adds the next smaller one. A period of 0 years, 3 days and 0
  // hours gives "3 days ago", and anything under a minute gives "moments ago".
  val result = when {
    years.isSet -> years plus months
    months.isSet -> months plus days
    days.isSet -> days plus hours
    hours.isSet -> hours plus minutes
    minutes.isSet -> "$minutes"
    else -> "moments"
  }

  return "$result ago"
}

fun Instant.timeAgo(): String {
  // Measures the period in UTC from this instant up to the current time.
  return periodUntil(Clock.System.now(), TimeZone.UTC).timeAgo()
}

fun Instant.Companion.getNow(): Instant {
  return Clock.System.now()
}

public fun Instant.toFormattedTimestamp(timeZone: TimeZone = TimeZone.currentSystemDefault()): String {
  val localized = toLocalDateTime(timeZone)

  return buildString {
    append(localized.month.getDisplayName(TextStyle.FULL, Locale.getDefault()))
    append(" ${localized.dayOfMonth},")
    append(" ${localized.year}")

    // Zero-padded 24-hour time, so 9:05 becomes "09:05".
    val hh = "%02d".format(localized.time.hour)
    val mm = "%02d".format(localized.time.minute)
    append(" $hh:$mm")
  }
}
