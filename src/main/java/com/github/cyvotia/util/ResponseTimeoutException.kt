/*
 * Unchecked exception whose message includes the request identifier and the timeout in
 * milliseconds.
 */
package com.github.cyvotia.util

class ResponseTimeoutException(
    val requestIdentifier: Any,
    val timeoutMs: Long
) : RuntimeException("Timed out after $timeoutMs ms waiting for tool response: $requestIdentifier")
