/*
 * Looks up an application-level service by its reified type. Throws RuntimeException, naming the
 * class and its class loader, when no service is found.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T> platformService(): T {
    val klass = T::class.java
    return ApplicationManager.getApplication().getService(klass) ?: throw RuntimeException(
        "Cannot find service ${klass.name} (classloader: ${klass.classLoader}"
    )
}
