/*
 * Chooses whether a file resolves under the project's .github folder or the global config path.
 */
package com.github.cyvotia.customization

enum class CustomizationFileScope {
    Global,
    Workspace
}
