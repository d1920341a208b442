package com.github.cyvotia.chat.precondition

import java.util.Locale

/**
 * Enum representing the status of a chat precondition.
 */
enum class ChatPreconditionStatus(val string: String) {
  /**
   * These strings are what fromStringOrNull matches against, after trimming and lowercasing.
   */
  UNKNOWN("unknown"),
  OK("ok"),
  FAILED("failed");

  /**
   * Returns true if the status is unknown.
   */
  fun isUnknown(): Boolean = this == UNKNOWN

  /**
   * Returns true if the status is [OK].
   */
  fun isOk(): Boolean = this == OK

  /**
   * Returns true if the status is not [OK].
   */
  fun isNotOk(): Boolean = !isOk()

  /**
   * Returns true if the status is [FAILED].
   */
  fun isFailed(): Boolean = this == FAILED

  /**
   * fromString never returns null; unmatched input becomes UNKNOWN.
   */
  companion object {
    /**
     * Converts a string to a [ChatPreconditionStatus], or null if the string does not match any status.
     */
    fun fromStringOrNull(string: String): ChatPreconditionStatus? {
      // Locale.ROOT keeps lowercasing independent of the default locale, so " Failed " maps to
      // FAILED.
      val str = string.trim().lowercase(Locale.ROOT)

      return entries.firstOrNull { it.string == str }
    }

    /**
     * Converts a string to a [ChatPreconditionStatus], or [UNKNOWN] if the string does not match any status.
     */
    fun fromString(string: String) = fromStringOrNull(string) ?: UNKNOWN
  }
}
