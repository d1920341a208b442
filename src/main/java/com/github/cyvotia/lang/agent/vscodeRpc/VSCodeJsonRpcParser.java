package com.github.cyvotia.lang.agent.vscodeRpc;

import com.github.cyvotia.lang.agent.rpc.JsonRpcMessageHandler;
import com.intellij.openapi.diagnostic.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Splits the server's stdout into JSON-RPC messages framed as
 * {@code Content-Length: <bytes>\r\n[other headers\r\n]\r\n<body>}. Chunks may end anywhere, even
 * inside a header or a multi-byte character, so input is buffered as UTF-8 bytes until a whole
 * frame is present. Each complete body is handed to the handler in arrival order.
 *
 * <p>Not thread-safe: the process reader calls {@link #append(String)} from a single thread.</p>
 */
public class VSCodeJsonRpcParser {
    private static final Logger LOG = Logger.getInstance(VSCodeJsonRpcParser.class);
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final String CONTENT_LENGTH = "content-length:";

    private final @NotNull JsonRpcMessageHandler handler;
    private final ByteArray buffer = new ByteArray();
    /**
     * Body length of the frame whose header was read, or -1 while waiting for a header.
     */
    private int pendingContentLength = -1;

    public VSCodeJsonRpcParser(@NotNull JsonRpcMessageHandler handler) {
        this.handler = handler;
    }

    public void append(@NotNull String chunk) {
        if (chunk.isEmpty()) {
            return;
        }
        buffer.add(chunk.getBytes(StandardCharsets.UTF_8));
        parseAvailable();
    }

    private void parseAvailable() {
        while (true) {
            if (pendingContentLength < 0) {
                int headerEnd = buffer.indexOf(HEADER_END);
                if (headerEnd < 0) {
                    return;
                }
                String headers = buffer.toString(0, headerEnd, StandardCharsets.US_ASCII);
                buffer.deleteFirst(headerEnd + HEADER_END.length);
                pendingContentLength = readContentLength(headers);
                if (pendingContentLength < 0) {
                    // Not a frame header (e.g. stray log output on stdout): skip it and resync.
                    LOG.warn("Skipping JSON-RPC data without Content-Length header: " + headers);
                    continue;
                }
            }

            if (buffer.size() < pendingContentLength) {
                return;
            }
            String body = buffer.toString(0, pendingContentLength, StandardCharsets.UTF_8);
            buffer.deleteFirst(pendingContentLength);
            pendingContentLength = -1;

            try {
                handler.handleJsonMessage(body);
            } catch (Exception e) {
                // One failing message must not stop the stream.
                LOG.warn("Error handling JSON-RPC message", e);
            }
        }
    }

    private static int readContentLength(@NotNull String headers) {
        for (String line : headers.split("\r\n")) {
            String trimmed = line.trim();
            // Output that arrived before the header (anything up to "Content-Length") is ignored.
            int index = trimmed.toLowerCase(Locale.ROOT).lastIndexOf(CONTENT_LENGTH);
            if (index >= 0) {
                try {
                    return Integer.parseInt(trimmed.substring(index + CONTENT_LENGTH.length()).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
