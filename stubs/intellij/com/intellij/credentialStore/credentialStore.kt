// Stand-in for the IntelliJ Platform: generateServiceName, written from the plug-in's call sites.
@file:JvmName("CredentialAttributesKt")
package com.intellij.credentialStore

fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"
