// Stand-in for the IntelliJ Platform: the password safe of the stand-in host (kept in memory for the session) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.ide.passwordSafe.impl

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.passwordSafe.PasswordSafe
import java.util.concurrent.ConcurrentHashMap

class InMemoryPasswordSafe : PasswordSafe() {
    private val store = ConcurrentHashMap<String, Credentials>()

    override fun get(attributes: CredentialAttributes): Credentials? = store[attributes.serviceName]

    override fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        if (credentials == null) store.remove(attributes.serviceName) else store[attributes.serviceName] = credentials
    }
}
