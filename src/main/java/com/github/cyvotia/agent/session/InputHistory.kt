package com.github.cyvotia.agent.session

import java.util.LinkedList

class InputHistory<TExtra>(initialInputs: List<Input<TExtra>> = emptyList()) {
    private val inputs = LinkedList(initialInputs)
    /**
     * The cursor starts after the newest entry, so the first older() call returns the last input.
     */
    private var iterator = inputs.listIterator(inputs.size)
    private var lastReturnedIndex: Int? = null

    fun add(query: String, extra: TExtra) {
        if (query.isBlank()) {
            // Nothing to add.
            return
        }

        add(Input(query, extra))
    }

    fun add(input: Input<TExtra>) {
        if (input.query.isBlank()) {
            // Nothing to add.
            return
        }

        // Changing the list outside the iterator invalidates it, so reset() must follow.
        inputs.add(input)
        reset()
    }

    /**
     * Moves the cursor back to the end and forgets the last returned index.
     */
    private fun reset() {
        iterator = inputs.listIterator(inputs.size)
        lastReturnedIndex = null
    }

    /**
     * With a, b, c: older() gives c, then b, and newer() then skips b and gives c. Both return
     * null at either end.
     */
    fun older(): Input<TExtra>? {
        while (iterator.hasPrevious()) {
            // Since newer returns the last returned item, we need to skip it when moving to previous.
            if (lastReturnedIndex == null || lastReturnedIndex != iterator.previousIndex()) {
                lastReturnedIndex = iterator.previousIndex()
                return iterator.previous()
            }
            iterator.previous()
        }
        return null
    }

    fun newer(): Input<TExtra>? {
        while (iterator.hasNext()) {
            // Since older returns the last returned item, we need to skip it when moving to next.
            if (lastReturnedIndex == null || lastReturnedIndex != iterator.nextIndex()) {
                lastReturnedIndex = iterator.nextIndex()
                return iterator.next()
            }
            iterator.next()
        }
        return null
    }
}
