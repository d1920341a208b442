/*
 * Checks CopilotAuthService's user-info future from outside the plug-in's UI. Before sign-in the
 * future fails with a JSON-RPC error. After TestUser.signIn it yields the local user's name and
 * the free plan. One host serves the class, started before it and stopped after it.
 */
package com.github.cyvotia.api

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException
import com.intellij.openapi.components.service
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Another plug-in asks for the signed-in user. */
class CopilotAuthServiceTest {
    companion object {
        @JvmStatic @BeforeAll
        fun start() { TestHost.start() }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `the user info future fails while signed out and gives the signed-in user afterwards`() {
        val auth = service<CopilotAuthService>()
        // get wraps the failure in ExecutionException, and its cause is the JsonRpcErrorException
        // with the server's message; the 10 s bound keeps a hung request from stalling the run.
        val failure = assertFailsWith<ExecutionException> { auth.getUserInfo().get(10, TimeUnit.SECONDS) }
        assertEquals("Not signed in to Cyvotia", (failure.cause as JsonRpcErrorException).errorMessage)
        TestUser.signIn()
        val info = auth.getUserInfo().get(10, TimeUnit.SECONDS)
        assertEquals(System.getProperty("user.name") to "free", info.userName to info.copilotPlan)
    }
}
