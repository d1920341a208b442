package com.github.cyvotia.platform.utils

/**
 * Thrown when a URL or path names no file the IDE's virtual file system can find.
 */
class VirtualFileNotFoundException(message: String, cause: Throwable? = null) : Exception(message, cause)
