// Stand-in for the IntelliJ Platform: the password safe of the stand-in host, kept in a file of the host's config folder (password-safe.properties), written from the plug-in's call sites.
package com.intellij.ide.passwordSafe.impl

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.PathManager
import java.io.File
import java.util.Properties

class FilePasswordSafe : PasswordSafe() {
    private val file = File(PathManager.getConfigPath(), "password-safe.properties")
    private val store = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

    @Synchronized
    override fun get(attributes: CredentialAttributes): Credentials? =
        store.getProperty("${attributes.serviceName}.password")?.let { Credentials(store.getProperty("${attributes.serviceName}.user"), it) }

    @Synchronized
    override fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        listOf("user", "password").forEach { store.remove("${attributes.serviceName}.$it") }
        credentials?.userName?.let { store.setProperty("${attributes.serviceName}.user", it) }
        credentials?.getPasswordAsString()?.let { store.setProperty("${attributes.serviceName}.password", it) }
        file.parentFile.mkdirs()
        file.outputStream().use { store.store(it, "stand-in host password safe") }
    }
}
