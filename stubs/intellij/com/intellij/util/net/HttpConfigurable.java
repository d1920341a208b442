// Stand-in for the IntelliJ Platform: HttpConfigurable (IDE proxy settings; filled from the JVM's proxy system properties), written from the plug-in's call sites.
package com.intellij.util.net;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

/**
 * Keeps every setting in fields for the life of the service only, whereas the IntelliJ class is a
 * persistent application component, so values set through apply here are not saved across
 * restarts.
 */
@Service(Service.Level.APP)
public class HttpConfigurable {
    public boolean USE_HTTP_PROXY;
    public boolean USE_PROXY_PAC;
    public String PROXY_HOST;
    public int PROXY_PORT = 80;
    public boolean PROXY_AUTHENTICATION;
    public String PROXY_EXCEPTIONS;
    private String proxyLogin;
    private String proxyPassword;

    public HttpConfigurable() {
        String host = System.getProperty("https.proxyHost", System.getProperty("http.proxyHost"));
        if (host != null && !host.isEmpty()) {
            USE_HTTP_PROXY = true;
            PROXY_HOST = host;
            try {
                PROXY_PORT = Integer.parseInt(System.getProperty("https.proxyPort", System.getProperty("http.proxyPort", "80")));
            } catch (NumberFormatException ignored) {
            }
            String nonProxy = System.getProperty("http.nonProxyHosts");
            if (nonProxy != null) PROXY_EXCEPTIONS = nonProxy.replace('|', ',');
        }
    }

    public static HttpConfigurable getInstance() {
        return ApplicationManager.getApplication().getService(HttpConfigurable.class);
    }

    public boolean isHttpProxyEnabledForUrl(String url) {
        if (!USE_HTTP_PROXY || PROXY_HOST == null) return false;
        if (PROXY_EXCEPTIONS == null || url == null) return true;
        String host = url.replaceFirst("^[a-z]+://", "").replaceFirst("[:/].*$", "");
        for (String pattern : PROXY_EXCEPTIONS.split(",")) {
            String p = pattern.trim();
            if (p.isEmpty()) continue;
            String regex = p.replace(".", "\\.").replace("*", ".*");
            if (host.matches(regex)) return false;
        }
        return true;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public void setProxyLogin(String login) {
        this.proxyLogin = login;
    }

    public String getPlainProxyPassword() {
        return proxyPassword;
    }

    public void setPlainProxyPassword(String password) {
        this.proxyPassword = password;
    }
}
