/*
 * Closed set of three descriptor kinds, each wrapping one path-descriptor type, so a when over
 * them needs no else branch.
 */
package com.github.cyvotia.customization

sealed interface CustomizationFileDescriptor {
    data class Static(val descriptor: StaticFilePathDescriptor) : CustomizationFileDescriptor
    data class Customization(val descriptor: CustomizationFilePathDescriptor) : CustomizationFileDescriptor
    data class Legacy(val descriptor: LegacyCustomizationFilePathDescriptor) : CustomizationFileDescriptor
}
