// Stand-in for the IntelliJ Platform: the `application` property of com.intellij.util, written from the plug-in's call sites.
@file:JvmName("ApplicationPropertyKt")
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
    get() = ApplicationManager.getApplication()
