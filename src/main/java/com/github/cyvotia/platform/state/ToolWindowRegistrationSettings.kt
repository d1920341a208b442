/*
 * An application-level persistent service that keeps a ToolWindowRegistrationState in
 * toolWindowRegistration.xml under the name ToolWindowRegistration, starting from a fresh default
 * instance.
 */
package com.github.cyvotia.platform.state

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

@Service
@State(
    name = "ToolWindowRegistration",
    storages = [Storage("toolWindowRegistration.xml")],
)
class ToolWindowRegistrationSettings : SimplePersistentStateComponent<ToolWindowRegistrationState>(
    ToolWindowRegistrationState(),
)
