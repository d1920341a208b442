/*
 * Implements Logger with empty bodies, so every call, at any level and with any message or cause,
 * returns without output. It can be passed wherever a Logger is expected and nothing should be
 * recorded.
 */
package com.github.cyvotia.platform.utils.observability

/** NoOp Logger implementation. */
class NoOpLogger : Logger {
    /**
     * Arguments are neither read nor kept, so a Throwable passed to any method here leaves no
     * trace.
     */
    override fun trace(msg: String) {}

    override fun trace(cause: Throwable) {}

    override fun trace(msg: String, cause: Throwable) {}

    override fun debug(msg: String) {}

    override fun debug(cause: Throwable) {}

    override fun debug(msg: String, cause: Throwable) {}

    override fun info(msg: String) {}

    override fun info(cause: Throwable) {}

    override fun info(msg: String, cause: Throwable) {}

    override fun warn(msg: String) {}

    override fun warn(cause: Throwable) {}

    override fun warn(msg: String, cause: Throwable) {}

    override fun error(msg: String) {}

    override fun error(cause: Throwable) {}

    override fun error(msg: String, cause: Throwable) {}
}
