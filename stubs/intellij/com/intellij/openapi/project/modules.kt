// Stand-in for the IntelliJ Platform: Project.modules, written from the plug-in's call sites.
@file:JvmName("ProjectModulesKt")
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager

val Project.modules: Array<Module>
    get() = ModuleManager.getInstance(this).modules
