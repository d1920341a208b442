/*
 * Lists the changed files: the base class's subscriptions create an ItemPanel for each file and
 * add it to this panel.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractWorkingSetItemListPanel

class ItemListPanel(
    vm: CopilotAgentInputWorkingSetViewModel
) : AbstractWorkingSetItemListPanel(vm) {

    init {
        super.initializeSubscriptions(
            createItemPanel = { file -> ItemPanel(vm, file) },
            addItemCallback = { panel -> add(panel) }
        )
    }
}
