@file:JvmName("CustomizationFileKt")

package com.github.cyvotia.customization

// Reads a bundled file from /customization/, or returns "" when it is missing
internal fun customizationResource(name: String) = CustomizationFile::class.java.getResource("/customization/$name")
    ?.readText(Charsets.UTF_8).orEmpty()
