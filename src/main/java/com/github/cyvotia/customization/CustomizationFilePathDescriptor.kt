/*
 * Plain value holder pairing a file extension with a dialog message and title.
 */
package com.github.cyvotia.customization

data class CustomizationFilePathDescriptor(
    val fileExtension: String,
    val dialogMessage: String,
    val dialogTitle: String,
)
