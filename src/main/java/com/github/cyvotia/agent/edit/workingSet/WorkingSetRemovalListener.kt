/*
 * Receives a file component when it is removed from the working set.
 */
package com.github.cyvotia.agent.edit.workingSet

interface WorkingSetRemovalListener {
    fun onWorkingSetRemoval(fileComponent: FileInWorkingSetComponent)
}
