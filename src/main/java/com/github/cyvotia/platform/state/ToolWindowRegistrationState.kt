package com.github.cyvotia.platform.state

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.XMap

/**
 * A panel ID that is absent from the map means no "shown" value has been recorded.
 */
class ToolWindowRegistrationState : BaseState() {

    /**
     * Map of panel ID to whether the panel has been shown
     */
    @get:XMap
    var panelsShown: MutableMap<String, Boolean> by map()
}
