/*
 * Sealed marker type for working-set references; FileEditReference implements it.
 */
package com.github.cyvotia.agent.edit.message.workingSet

sealed interface EditReference
