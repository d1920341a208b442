package com.github.cyvotia.platform.utils.observability

/** SLF4J like logger. */
interface Logger {
    /** Writes logs at trace level. */
    fun trace(msg: String)

    /** Writes error stack at trace level. */
    fun trace(cause: Throwable)

    /** Writes both message and stack as trace level. */
    fun trace(msg: String, cause: Throwable)

    /** Write message at debug level. */
    fun debug(msg: String)

    /** Writes error stack at debug level. */
    fun debug(cause: Throwable)

    /** Writes both message and stack as debug level. */
    fun debug(msg: String, cause: Throwable)

    /** Write message at info level. */
    fun info(msg: String)

    /** Writes error stack at info level. */
    fun info(cause: Throwable)

    /** Writes both message and stack as info level. */
    fun info(msg: String, cause: Throwable)

    /** Write message at warn level. */
    fun warn(msg: String)

    /** Writes error stack at warn level. */
    fun warn(cause: Throwable)

    /** Writes both message and stack as warn level. */
    fun warn(msg: String, cause: Throwable)

    /** Write message at error level. */
    fun error(msg: String)

    /** Writes error stack at error level. */
    fun error(cause: Throwable)

    /** Write message at error and error stack. */
    fun error(msg: String, cause: Throwable)
}
