// Stand-in for the IntelliJ Platform: coroutine scopes handed to services (one per service, children of the container's scope) (for the stand-in host), written from the plug-in's call sites.
@file:JvmName("ServiceScopes")
package com.intellij.openapi.components.impl

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun newRootScope(name: String): CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))

fun childScope(parent: CoroutineScope, name: String): CoroutineScope =
    CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]) + CoroutineName(name))

fun cancelScope(scope: CoroutineScope) {
    scope.cancel()
}
