/*
 * Formats a count with its unit, adding an s unless the count is exactly one. plus appends a
 * second amount only when it is positive, so 2 years plus 0 months gives "2 years".
 */
package com.github.cyvotia.chat.utils

internal class Time(val value: Int, val unit: String) {
  val isSet = value > 0

  override fun toString(): String {
    return "$value ${unit.pluralize(value)}"
  }

  infix fun plus(other: Time): String {
    return if (other.isSet) "$this $other" else toString()
  }

  fun String.pluralize(num: Int): String = if (num == 1) this else "${this}s"
}
