/*
 * Runs the plug-in's JSON-RPC process handler over a `cat` child, so every byte written to the
 * child's input comes back as output and is parsed into a message. One test sends a command
 * through the plug-in's framing and checks its id, method and params. The other writes two raw
 * frames in two uneven chunks. This checks that the reader counts Content-Length in bytes and
 * splits frames that arrive back to back.
 */
package com.github.cyvotia.lang.agent.vscodeRpc

import com.github.cyvotia.lang.agent.commands.CheckStatusCommand
import com.google.gson.JsonParser
import com.intellij.execution.configurations.GeneralCommandLine
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * JSON-RPC framing over a child process: `cat` sends every frame written to its stdin straight back,
 * so what the handler receives is what the plug-in's framing wrote and its parser read.
 */
class AgentProcessHandlerTest {
    /**
     * Filled by the handler's callback and drained by next(); the blocking queue lets the test
     * thread wait for messages from the reader.
     */
    private val received = LinkedBlockingQueue<String>()
    private lateinit var handler: AgentProcessHandler

    @BeforeEach
    fun start() {
        // Each message body the handler parses goes into received; startNotify starts the handler
        // on the child.
        handler = AgentProcessHandler(GeneralCommandLine("cat")) { received.add(it) }
        handler.startNotify()
    }

    @AfterEach
    fun stop() {
        // Ends the cat child after each test, so every test starts with a fresh process and an
        // empty parse state.
        handler.destroyProcess()
    }

    /**
     * Waits up to ten seconds; poll gives null on timeout, which assertNotNull turns into a
     * failure with this message.
     */
    private fun next(): String = assertNotNull(received.poll(10, TimeUnit.SECONDS), "no message arrived")

    @Test
    fun `a command is framed, echoed and parsed back`() {
        VSCodeJsonRpc.sendCommand(handler.processInput, 7, CheckStatusCommand(true))

        val message = JsonParser.parseString(next()).asJsonObject
        assertEquals(7, message["id"].asInt)
        assertEquals("checkStatus", message["method"].asString)
        assertEquals(true, message["params"].asJsonObject["localChecksOnly"].asBoolean)
    }

    @Test
    fun `content length counts bytes across split writes and back-to-back frames`() {
        fun frame(json: String): kotlin.ByteArray {
            val body = json.toByteArray(StandardCharsets.UTF_8)
            // The length is the UTF-8 byte count of the body, not its character count: "é✓ü" is
            // three characters but 2 + 3 + 2 = 7 bytes.
            return "Content-Length: ${body.size}\r\n\r\n".toByteArray(StandardCharsets.UTF_8) + body
        }
        val first = """{"jsonrpc":"2.0","method":"a","params":{"text":"é✓ü"}}"""
        val second = """{"jsonrpc":"2.0","method":"b","params":{}}"""
        val bytes = frame(first) + frame(second)
        // Split inside the two-byte "é" so neither half is a whole character.
        val split = bytes.indexOf(0xC3.toByte()) + 1
        val out = handler.processInput
        out.write(bytes, 0, split)
        out.flush()
        // The pause lets the reader see the first chunk on its own, so it must keep a partial body
        // and wait for the rest.
        Thread.sleep(200)
        out.write(bytes, split, bytes.size - split)
        out.flush()

        assertEquals(first, next())
        assertEquals(second, next())
    }
}
