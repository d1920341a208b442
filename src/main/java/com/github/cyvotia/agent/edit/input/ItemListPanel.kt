/*
 * Lists working-set files by giving the base class a factory that builds an ItemPanel for each
 * file and a callback that adds each panel to this container.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.ui.AbstractWorkingSetItemListPanel

class ItemListPanel(vm: CopilotEditInputWorkingSetViewModel) :
    AbstractWorkingSetItemListPanel(vm) {
    init {
        super.initializeSubscriptions(
            createItemPanel = { file -> ItemPanel(vm, file) },
            addItemCallback = { itemPanel -> add(itemPanel) }
        )
    }
}
