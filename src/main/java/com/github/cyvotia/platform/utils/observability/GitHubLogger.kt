/*
 * Adapts the Logger interface to the IntelliJ platform logger, which each instance obtains once
 * for the class it is given. Each level's three overloads forward to the platform method of that
 * level, and all but one pass their arguments through unchanged.
 */
package com.github.cyvotia.platform.utils.observability

/** Implementation of a Logger with the IJ platform Logger. */
class GitHubLogger(klass: Class<*>) : Logger {
    /**
     * The platform logger's category comes from klass, so output is attributed to the class passed
     * at construction.
     */
    private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(klass)

    override fun trace(msg: String) {
        logger.trace(msg)
    }

    override fun trace(cause: Throwable) {
        logger.trace(cause)
    }

    /**
     * Unlike the other two-argument methods, the cause is turned into text through string
     * concatenation, which uses its toString, instead of being handed to the platform logger as a
     * Throwable.
     */
    override fun trace(msg: String, cause: Throwable) {
        // Message and cause are joined into a single trace line
        logger.trace(msg + "\n" + cause)
    }

    override fun debug(msg: String) {
        logger.debug(msg)
    }

    override fun debug(cause: Throwable) {
        logger.debug(cause)
    }

    override fun debug(msg: String, cause: Throwable) {
        logger.debug(msg, cause)
    }

    override fun info(msg: String) {
        logger.info(msg)
    }

    override fun info(cause: Throwable) {
        logger.info(cause)
    }

    override fun info(msg: String, cause: Throwable) {
        logger.info(msg, cause)
    }

    override fun warn(msg: String) {
        logger.warn(msg)
    }

    override fun warn(cause: Throwable) {
        logger.warn(cause)
    }

    override fun warn(msg: String, cause: Throwable) {
        logger.warn(msg, cause)
    }

    override fun error(msg: String) {
        logger.error(msg)
    }

    override fun error(cause: Throwable) {
        logger.error(cause)
    }

    override fun error(msg: String, cause: Throwable) {
        logger.error(msg, cause)
    }
}
