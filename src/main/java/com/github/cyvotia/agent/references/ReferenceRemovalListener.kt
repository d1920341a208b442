/*
 * Callback contract that receives the ReferenceComponent being removed.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.context.references.components.ReferenceComponent

interface ReferenceRemovalListener {
    fun onReferenceRemoval(referenceComponent: ReferenceComponent)
}
