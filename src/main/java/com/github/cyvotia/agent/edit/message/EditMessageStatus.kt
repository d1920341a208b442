/*
 * Outcome of an edit message interaction: success, an error with optional code and model details,
 * filtered, or cancelled.
 */
package com.github.cyvotia.agent.edit.message

/**
 * Represents the status of an edit message interaction
 */
sealed interface EditMessageStatus {
  /**
   * True only for Ok, so Cancelled and Filtered also count as not ok.
   */
  val isOk: Boolean
    get() = this == Ok

  data object Ok : EditMessageStatus
  data class Error(
    val message: String,
    val code: Int? = 0,
    val reason: String? = null,
    val modelName: String? = null,
    val modelProviderName: String? = null,
  ) : EditMessageStatus
  data class Filtered(val message: String) : EditMessageStatus
  data class Cancelled(val message: String?) : EditMessageStatus
}
