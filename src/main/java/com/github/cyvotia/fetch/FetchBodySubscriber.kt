/*
 * Streams an HTTP response body to the agent as $/progress notifications keyed by one work-done
 * token. The HTTP client calls onSubscribe, then onNext for each batch of byte buffers, then
 * onComplete or onError. Each batch is decoded to text and sent as a report. The final callback
 * sends an end value and then tells the fetch service the token is finished. setCharsetFromHeaders
 * has to run before the first batch, because the decoder is built once from the charset current at
 * that moment.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import java.net.http.HttpHeaders
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.concurrent.Flow

/**
 * A subscriber that receives the response body and sends it via progress notifications.
 */
internal class FetchBodySubscriber(
    private val workDoneToken: String,
    private val agentProcessService: CopilotAgentProcessService,
    private val fetchService: FetchService,
) : Flow.Subscriber<List<ByteBuffer>> {
    /**
     * Stays null until the client subscribes, so cancel and onNext reach it through safe calls.
     */
    private var subscription: Flow.Subscription? = null
    private var cancelled = false
    /**
     * Used when the Content-Type header has no charset parameter or an unusable one.
     */
    private var charset: Charset = StandardCharsets.UTF_8
    /**
     * Decoder kept across batches; bytes of a character split between buffers wait in [pending].
     */
    private var decoder: CharsetDecoder? = null
    /**
     * Holds bytes the decoder left unread from the previous buffer and starts empty.
     */
    private var pending: ByteBuffer = ByteBuffer.allocate(0)

    /**
     * Decodes with endOfInput false, so a multi-byte character cut at a buffer edge stays unread
     * and is carried over. For example, a UTF-8 é split as C3 | A9 yields nothing for the first
     * buffer and é once A9 arrives. Bad bytes become replacement characters.
     */
    private fun decodeChunk(buffers: List<ByteBuffer>): String {
        val dec = decoder ?: charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .also { decoder = it }
        val out = StringBuilder()
        for (buf in buffers) {
            // Prepends the carried-over bytes to the new buffer, then flips it so decoding starts
            // at the front.
            val input = ByteBuffer.allocate(pending.remaining() + buf.remaining())
            input.put(pending).put(buf).flip()
            val chars = CharBuffer.allocate((input.remaining() * dec.maxCharsPerByte()).toInt() + 1)
            while (true) {
                val result = dec.decode(input, chars, false)
                chars.flip()
                out.append(chars)
                chars.clear()
                // Overflow means the char buffer filled up, so it is drained and decoding
                // continues. Underflow means every complete character was read.
                if (!result.isOverflow) break
            }
            // The unread tail, if any, becomes the carry-over for the next buffer.
            pending = input
        }
        return out.toString()
    }

    /**
     * Can be called before subscription; onSubscribe then sees the flag and cancels the
     * subscription it receives.
     */
    fun cancel() {
        cancelled = true
        subscription?.cancel()
    }

    /**
     * Parse the charset from the Content-Type header.
     * Extracts e.g. "UTF-8" from "text/html; charset=UTF-8".
     */
    fun setCharsetFromHeaders(headers: HttpHeaders) {
        val contentType = headers.firstValue("Content-Type").orElse(null) ?: return
        // Captures the text after charset= up to the next semicolon, e.g. UTF-8. With no header or
        // no parameter, the current charset is kept.
        val match = Regex("charset=([^;]+)").find(contentType) ?: return

        try {
            // An unknown or malformed name throws here; the error is logged and the previous
            // charset stays.
            charset = Charset.forName(match.groupValues[1])
        } catch (e: Exception) {
            log.warn("Error parsing charset from Content-Type header: $contentType", e)
        }
    }

    override fun onSubscribe(subscription: Flow.Subscription?) {
        if (cancelled) {
            subscription?.cancel()
            return
        }
        this.subscription = subscription
        // Demand is one batch at a time; onNext requests the next batch only after forwarding the
        // current one.
        subscription?.request(1)
    }

    override fun onNext(buffers: List<ByteBuffer>?) {
        if (cancelled) {
            subscription?.cancel()
            return
        }

        if (buffers == null || buffers.isEmpty()) return

        // Combine all ByteBuffers into a single string
        val chunk = decodeChunk(buffers)

        agentProcessService.executeNotification(
            FetchProgress(
                token = workDoneToken,
                value = FetchProgressReport(chunk = chunk),
            ),
        )
        subscription?.request(1)
    }

    override fun onError(throwable: Throwable?) {
        // Sends an end value carrying the throwable's string form, which is the text null if the
        // throwable is null.
        agentProcessService.executeNotification(
            FetchProgress(
                token = workDoneToken,
                value = FetchProgressEnd(error = throwable.toString()),
            ),
        )
        notifyComplete()
    }

    override fun onComplete() {
        agentProcessService.executeNotification(
            FetchProgress(
                token = workDoneToken,
                value = FetchProgressEnd(),
            ),
        )
        notifyComplete()
    }

    /**
     * Tells the fetch service that this request has finished.
     */
    private fun notifyComplete() {
        fetchService.complete(workDoneToken)
    }
}
