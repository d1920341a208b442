// Stand-in for the IntelliJ Platform: Kotlin service accessors (service<T>(), ComponentManager.service<T>(), serviceNotFoundError), written from the plug-in's call sites.
@file:JvmName("ServicesKt")
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T {
    val app = ApplicationManager.getApplication()
    return app.getService(T::class.java) ?: throw serviceNotFoundError(app, T::class.java)
}

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T =
    getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = getService(T::class.java)

inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): Throwable =
    RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, container=$componentManager)")
