package com.github.cyvotia.agent.ui

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.vfs.VirtualFile

import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Abstract base class for working set item list panels.
 * Contains common logic for managing the list of working set items.
 */
abstract class AbstractWorkingSetItemListPanel(
    private val vm: AbstractCopilotWorkingSetViewModel
) : JPanel() {
    private val itemPanels = mutableListOf<AbstractWorkingSetItemPanel>()

    init {
        // Items stack top to bottom in the order they are added.
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    /**
     * Subscribes to working set events to add and remove items.
     */
    protected fun initializeSubscriptions(
        createItemPanel: (VirtualFile) -> AbstractWorkingSetItemPanel,
        addItemCallback: (AbstractWorkingSetItemPanel) -> Unit
    ) {
        // A new file was added to the working set
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) { file ->
            val itemPanel = createItemPanel(file)
            runInEdt {
                // itemPanels is only changed on the EDT, so adds and removes apply in the order
                // they were queued.
                itemPanels.add(itemPanel)
                addItemCallback(itemPanel)
                revalidateAndPaint()
            }
        }

        // A file was removed from the working set; rebuild the remaining items
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemRemoved) { file ->
            // Instead of removing one child, the panel is cleared and rebuilt from itemPanels, so
            // the display order always matches the order items were added.
            runInEdt {
                val itemPanel = itemPanels.find { it.file == file } ?: return@runInEdt
                itemPanels.remove(itemPanel)
                removeAll()
                itemPanels.forEach { addItemCallback(it) }
                revalidateAndPaint()
            }
        }
    }

    /**
     * Revalidates and repaints the panel, forcing UI update.
     * Call this after modifying the panel's content.
     */
    private fun revalidateAndPaint() {
        revalidate()
        repaint()
    }
}
