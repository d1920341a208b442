// Stand-in for the IntelliJ Platform: getApplication() of com.intellij.util, written from the plug-in's call sites.
@file:JvmName("ApplicationFunctionKt")
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplication(): Application = ApplicationManager.getApplication()
