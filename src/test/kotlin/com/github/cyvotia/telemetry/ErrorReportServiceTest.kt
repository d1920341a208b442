package com.github.cyvotia.telemetry

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Attachment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Reported exceptions reach the server as telemetry/exception and the telemetry endpoint (a local receiver here) as a redacted payload. */
class ErrorReportServiceTest {
    companion object {
        private val received = LinkedBlockingQueue<String>()
        private lateinit var receiver: HttpServer

        @JvmStatic @BeforeAll
        fun start() {
            // The local receiver pom.xml points the error-report endpoint at.
            val endpoint = URI(System.getProperty("copilot.telemetry.endpoint"))
            receiver = HttpServer.create(InetSocketAddress(endpoint.host, endpoint.port), 0).apply {
                createContext(endpoint.path) { exchange ->
                    received.add(exchange.requestBody.readAllBytes().decodeToString())
                    exchange.sendResponseHeaders(204, -1)
                    exchange.close()
                }
                start()
            }
            TestHost.start()
        }

        @JvmStatic @AfterAll
        fun stop() {
            TestHost.stop()
            receiver.stop(0)
        }

        private const val SECRET = "cannot read /home/alice/notes.txt for alice@example.com with ghp_abcdefghijklmnopqrstuvwxyz0123"
    }

    @Test
    fun `an exception goes to the server and a secure report posts a payload without personal data`() {
        val mark = TestUser.logMark()
        ErrorReportService.getInstance().reportException(IllegalStateException(SECRET), mapOf("file" to "/home/alice/x"), 0)
        TestHost.waitUntil("the server recorded the exception") {
            TestUser.logSince(mark).contains("client exception reported: java.lang.IllegalStateException: cannot read /home/<user>/notes.txt for <email> with <token>")
        }

        ErrorReportService.getInstance().reportExceptionSecure(IllegalStateException(SECRET), mapOf("file" to "/Users/bob/app"), listOf(Attachment("idea.log", "log of bob@example.com")))
        var body = ""
        TestHost.waitUntil("the payload reaches the receiver") {
            body = generateSequence { received.poll() }.firstOrNull { it.contains("ExceptionData") } ?: ""
            body.isNotEmpty()
        }
        val data = JsonParser.parseString(body).asJsonObject["data"].asJsonObject["baseData"].asJsonObject
        assertEquals("cannot read /home/<user>/notes.txt for <email> with <token>", data["exceptions"].asJsonArray[0].asJsonObject["message"].asString)
        val properties = data["properties"].asJsonObject
        assertEquals("/Users/<user>/app" to "log of <email>", properties["file"].asString to properties["attachment_0_idea.log"].asString)
        assertFalse(body.contains("alice") || body.contains("bob"), body)
    }
}
