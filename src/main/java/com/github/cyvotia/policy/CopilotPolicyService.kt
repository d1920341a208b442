/*
 * Broadcasts a new policy to application-level policy listeners through a static helper.
 */
package com.github.cyvotia.policy

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP, Service.Level.PROJECT)
class CopilotPolicyService(val coroutineScope: CoroutineScope) : Disposable.Default {
    companion object {
        fun notifyApplication(copilotPolicy: CopilotPolicy) {
            // syncPublisher runs each listener synchronously, so this returns after they have
            // handled the policy.
            ApplicationManager.getApplication().messageBus.syncPublisher(CopilotPolicyListener.TOPIC).onCopilotPolicyChanged(copilotPolicy)
        }
    }
}
