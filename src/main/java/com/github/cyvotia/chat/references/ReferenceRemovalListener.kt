package com.github.cyvotia.chat.references

import com.github.cyvotia.context.references.components.ReferenceComponent

/**
 * Listens to the reference removal.
 */
interface ReferenceRemovalListener {
    /**
     * ChatReferenceRemovalListener's companion implements this, forwarding each call to its topic.
     */
    fun onReferenceRemoval(referenceComponent: ReferenceComponent)
}
