/*
 * Runs a local HTTP server that answers registry listing requests. It checks that, once the
 * network fetch strategy is Client, registry searches reach this server through the JDK HTTP
 * client. Every listing returns one fixed server entry and differs only in its description: a long
 * multibyte one when the query asks for "long", a short one otherwise. Only short-query requests
 * record their User-Agent, so the long test cannot add entries to the list the other test
 * inspects.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.lang.agent.commands.FetchStrategy
import com.github.cyvotia.mcp.registry.service.McpRegistryService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.network.NetworkConfigurable
import com.intellij.openapi.application.ApplicationManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** With the network setting "Client", the server's HTTP requests (the MCP registry's) are made by the plug-in. */
class FetchThroughClientTest {
    companion object {
        /**
         * Handler threads append to this list while the test thread reads it, so a concurrent list
         * is used.
         */
        private val userAgents = CopyOnWriteArrayList<String>()
        private lateinit var registry: HttpServer
        // Three bytes a character, so the body's buffers split some of them.
        private val longDescription = "\u20ac".repeat(40000)

        @JvmStatic
        @BeforeAll
        fun start() {
            // Port 0 lets the OS pick a free port, and the registry URL set below reads the chosen
            // port back.
            registry = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/v0.1/servers") { exchange ->
                    val long = exchange.requestURI.rawQuery.orEmpty().contains("search=long")
                    if (!long) userAgents += exchange.requestHeaders.getFirst("User-Agent").orEmpty()
                    val description = if (long) longDescription else "Listed through the IDE"
                    val body = """{"servers":[{"server":{"name":"io.example/fetched","description":"$description","version":"1.0.0",""" +
                        """"remotes":[{"type":"streamable-http","url":"http://127.0.0.1:9/mcp"}]}}]}"""
                    // The Content-Length sent next is the UTF-8 byte count, not the character
                    // count, which matters for the long description.
                    val bytes = body.toByteArray()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
                start()
            }
            TestHost.start()
            TestUser.signIn()
            // The URL is set after the host has started and signed in.
            CopilotApplicationSettings.settings().mcpRegistryUrl = "http://127.0.0.1:${registry.address.port}"
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            TestHost.stop()
            registry.stop(0)
        }
    }

    @Test
    fun `the registry listing is fetched by the plug-in once the network setting says Client`() {
        ApplicationManager.getApplication().invokeAndWait {
            // reset loads the current settings into the form before the strategy is changed and
            // applied. All of this runs on the event thread.
            NetworkConfigurable().apply { reset(); fetchStrategy = FetchStrategy.Client; apply() }
        }
        val listed = McpRegistryService.getInstance().searchMcpServersFromRegistry("")
        assertEquals(listOf("io.example/fetched"), listed.servers.map { it.server.name })
        // The JDK's java.net.http client sends a default User-Agent that begins with
        // "Java-http-client", so this shows the request came from the JVM side.
        assertTrue(userAgents.single().startsWith("Java-http-client"), userAgents.toString())
    }

    @Test
    fun `a long non-ASCII listing fetched by the plug-in comes through unchanged`() {
        ApplicationManager.getApplication().invokeAndWait {
            NetworkConfigurable().apply { reset(); fetchStrategy = FetchStrategy.Client; apply() }
        }
        val listed = McpRegistryService.getInstance().searchMcpServersFromRegistry("long")
        assertEquals(longDescription, listed.servers.single().server.description)
    }
}
