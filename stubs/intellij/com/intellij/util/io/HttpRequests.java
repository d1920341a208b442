// Stand-in for the IntelliJ Platform: HttpRequests over HttpURLConnection, written from the plug-in's call sites.
package com.intellij.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpRequests {
    private HttpRequests() {
    }

    public static RequestBuilder request(String url) {
        return new RequestBuilder(url, "GET", null);
    }

    public static RequestBuilder post(String url, String contentType) {
        return new RequestBuilder(url, "POST", contentType);
    }

    public static final class RequestBuilder {
        private final String url;
        private final String method;
        private final String contentType;
        private int connectTimeout = 10_000;
        private int readTimeout = 60_000;
        private String userAgent = "IntelliJ stand-in host";

        RequestBuilder(String url, String method, String contentType) {
            this.url = url;
            this.method = method;
            this.contentType = contentType;
        }

        public RequestBuilder connectTimeout(int millis) {
            connectTimeout = millis;
            return this;
        }

        public RequestBuilder readTimeout(int millis) {
            readTimeout = millis;
            return this;
        }

        public RequestBuilder userAgent(String agent) {
            userAgent = agent;
            return this;
        }

        private HttpURLConnection open() throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            c.setRequestProperty("User-Agent", userAgent);
            if (contentType != null) c.setRequestProperty("Content-Type", contentType);
            return c;
        }

        private static void check(HttpURLConnection c) throws IOException {
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " from " + c.getURL());
        }

        public void write(String data) throws IOException {
            write(data.getBytes(StandardCharsets.UTF_8));
        }

        public void write(byte[] data) throws IOException {
            HttpURLConnection c = open();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
            check(c);
            try (InputStream in = c.getInputStream()) {
                in.readAllBytes();
            } finally {
                c.disconnect();
            }
        }

        public String readString() throws IOException {
            HttpURLConnection c = open();
            try {
                check(c);
                try (InputStream in = c.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                c.disconnect();
            }
        }
    }
}
