// Stand-in for the IntelliJ Platform: PasswordSafe, written from the plug-in's call sites.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.ApplicationManager

/**
 * Abstract credential store reached as an application service; setPassword with a null password
 * passes null credentials, which delete the entry.
 */
abstract class PasswordSafe {
    companion object {
        @JvmStatic
        val instance: PasswordSafe
            get() = ApplicationManager.getApplication().getService(PasswordSafe::class.java)
    }

    abstract operator fun get(attributes: CredentialAttributes): Credentials?

    /** Null credentials delete the entry. */
    abstract operator fun set(attributes: CredentialAttributes, credentials: Credentials?)

    fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.getPasswordAsString()

    fun setPassword(attributes: CredentialAttributes, password: String?) {
        set(attributes, password?.let { Credentials(attributes.userName, it) })
    }
}
