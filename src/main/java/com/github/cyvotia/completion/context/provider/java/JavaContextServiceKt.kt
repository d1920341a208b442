/*
 * Named like the interface, so JavaContextService(scope, project, plugin) reads as a constructor
 * call yet returns a DefaultJavaContextService.
 */
@file:JvmName("JavaContextServiceKt")

package com.github.cyvotia.completion.context.provider.java

import com.github.cyvotia.completion.context.provider.java.plugin.JavaPlugin
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

fun JavaContextService(scope: CoroutineScope, project: Project, plugin: JavaPlugin?): JavaContextService {
    return DefaultJavaContextService(scope, project, plugin)
}
