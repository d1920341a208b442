/*
 * Per-project lists of instruction and prompt file locations. The relative default paths are
 * inserted by CopilotWorkspaceSettings.settings when a list is empty.
 */
package com.github.cyvotia.settings

import com.intellij.util.xmlb.annotations.XCollection

class CopilotWorkspaceState {
    companion object {
        const val DEFAULT_INSTRUCTION_LOCATION = ".github/instructions"
        const val DEFAULT_PROMPT_LOCATION = ".github/prompts"
    }


    /**
     * Each list is written as a v2 XML collection of plain strings under the given property
     * element name.
     */
    @XCollection(propertyElementName = "instructionFileLocations", elementTypes = [String::class], style = XCollection.Style.v2)
    var instructionFileLocations: MutableList<String> = mutableListOf()

    @XCollection(propertyElementName = "promptFileLocations", elementTypes = [String::class], style = XCollection.Style.v2)
    var promptFileLocations: MutableList<String> = mutableListOf()
}
