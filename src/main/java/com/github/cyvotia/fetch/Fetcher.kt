/*
 * Sends one HTTP request through the JDK client and streams its body to the agent through a
 * FetchBodySubscriber. sendAsync completes the returned future with status and headers once they
 * arrive, then passes the body to the subscriber; a failure completes that future exceptionally.
 * cancel stops both the client's future and the subscriber.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

class Fetcher(private val request: FetchRequest, agentProcessService: CopilotAgentProcessService, fetchService: FetchService) {
    /**
     * Created up front so cancel() can reach it even before any response exists.
     */
    private val bodySubscriber = FetchBodySubscriber(request.workDoneToken, agentProcessService, fetchService)

    /**
     * Stays null until sendAsync runs, so an earlier cancel() only cancels the subscriber.
     */
    private var requestFuture: CompletableFuture<HttpResponse<Void>>? = null

    fun sendAsync(): CompletableFuture<FetchResult> {
        val responseFuture = CompletableFuture<FetchResult>()

        // The body handler runs once the status line and headers are in, so the caller's future
        // completes before any body bytes are read.
        requestFuture = createHttpClient().sendAsync(createHttpRequest()) {
            // The HTTP/2 ':status' pseudo-header is dropped, and repeated values are joined, e.g.
            // [a, b] becomes "a, b".
            responseFuture.complete(
                FetchResult(
                    it.statusCode(),
                    it.headers().map()
                        .filterKeys { key -> key != ":status" }
                        .mapValues { entry -> entry.value.joinToString() },
                )
            )

            // The charset must be set here, before the client gets the subscriber and starts
            // pushing body data to it.
            bodySubscriber.setCharsetFromHeaders(it.headers())
            HttpResponse.BodySubscribers.fromSubscriber(bodySubscriber)
        }

        requestFuture?.handle { _, throwable ->
            throwable?.let {
                // Cancellation comes from cancel(), so it is not logged but is still passed to the
                // caller. The client hands it on inside a CompletionException.
                if (it !is CancellationException && it.cause !is CancellationException) {
                    log.warn("Error fetching url: ${request.url}", it)
                }
                // Before headers arrive the client never hands the subscriber any signal, so it is
                // told of the failure here.
                if (responseFuture.completeExceptionally(it) && it !is CancellationException && it.cause !is CancellationException) {
                    // completeExceptionally returns false when the headers already completed the
                    // future; by then the client already has the subscriber.
                    bodySubscriber.onError(it)
                }
            }
        }

        return responseFuture
    }

    fun cancel() {
        // The handle callback then completes the caller's future with the cancellation but does
        // not log it.
        requestFuture?.cancel(true)
        bodySubscriber.cancel()
    }

    private fun createHttpClient() =
        HttpClient.newBuilder()
            .apply {
                followRedirects(HttpClient.Redirect.NORMAL)
                // The connect timeout is the request timeout in milliseconds when it is positive,
                // else 30 seconds; e.g. 5000 gives 5 s, while 0 or null gives 30 s.
                request
                    .timeout
                    ?.takeIf { it > 0 }
                    ?.let { connectTimeout(Duration.ofMillis(it.toLong())) }
                    ?: connectTimeout(Duration.ofSeconds(30))

                // Configure custom proxy if enabled
                val settings = CopilotApplicationSettings.settings()
                if (settings.customHttpProxyEnabled) {
                    configureCustomProxy(this, settings)
                }
            }
            .build()

    private fun configureCustomProxy(builder: HttpClient.Builder, settings: CopilotApplicationState) {
        try {
            // An empty host or a port outside 0..65535 leaves the proxy unset. Any exception is
            // logged, and the client is built anyway.
            if (settings.customHttpProxyHost.isNotEmpty() && settings.customHttpProxyPort >= 0 && settings.customHttpProxyPort <= 65535) {
                val proxyAddress = InetSocketAddress(settings.customHttpProxyHost, settings.customHttpProxyPort)
                builder.proxy(ProxySelector.of(proxyAddress))

                // Configure authentication if enabled
                if (settings.customHttpProxyAuthEnabled && settings.customHttpProxyLogin.isNotEmpty()) {
                    builder.authenticator(object : Authenticator() {
                        override fun getPasswordAuthentication(): PasswordAuthentication? {
                            // Credentials go only to proxy challenges, and server challenges get
                            // null.
                            return if (requestorType == RequestorType.PROXY) {
                                PasswordAuthentication(
                                    settings.customHttpProxyLogin,
                                    settings.customHttpProxyPassword.toCharArray()
                                )
                            } else {
                                null
                            }
                        }
                    })
                }

                log.info("Configured custom HTTP proxy: ${settings.customHttpProxyHost}:${settings.customHttpProxyPort}")
            }
        } catch (e: Exception) {
            log.warn("Failed to configure custom HTTP proxy", e)
        }
    }

    private fun createHttpRequest(): HttpRequest =
        HttpRequest.newBuilder()
            .uri(URI.create(request.url))
            .apply {
                (request.headers ?: emptyMap()).forEach { (key, value) -> header(key, value) }
                when {
                    "DELETE" == request.method -> DELETE()
                    // With no body and no explicit POST, e.g. method null or PUT, GET is used. Any
                    // other case is sent as POST, using an empty body when body is null.
                    request.body.isNullOrEmpty() && "POST" != request.method -> GET()
                    else -> POST(HttpRequest.BodyPublishers.ofString(request.body ?: ""))
                }

                // The same positive value bounds the whole request; without it the request has no
                // timeout of its own.
                request.timeout?.takeIf { it > 0 }?.let { timeout(Duration.ofMillis(it.toLong())) }
            }.build()
}
