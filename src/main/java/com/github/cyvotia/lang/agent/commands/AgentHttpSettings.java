/*
 * Builds the proxy settings sent to the agent, taken either from the IDE's HTTP proxy
 * configuration or from explicit values. Both factories return no proxy with strict SSL when no
 * usable proxy is set. Otherwise, strict SSL is taken from the certificate manager. Lombok's @Data
 * generates the getters and a constructor for the four final fields; proxyKerberosServicePrincipal
 * stays null unless its setter is called.
 */
package com.github.cyvotia.lang.agent.commands;

import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.net.ssl.CertificateManager;

import lombok.Data;

import org.jetbrains.annotations.Nullable;

@Data
public class AgentHttpSettings {

  @Nullable
  final String proxy;

  @Nullable
  final String proxyAuthorization;

  @Nullable
  final boolean proxyStrictSSL;

  @Nullable
  final String[] noProxy;

  @Nullable
  String proxyKerberosServicePrincipal;

  public static AgentHttpSettings fromPlatform() {
    HttpConfigurable proxySettings = HttpConfigurable.getInstance();
    CertificateManager.Config certificateState = CertificateManager.getInstance().getState();

    // Proxy use is checked for one fixed URL only; exceptions configured for other hosts do not
    // change this result.
    if (proxySettings.isHttpProxyEnabledForUrl("http://github.com")) {
      String proxy = "http://" + proxySettings.PROXY_HOST + ":" + Integer.toString(proxySettings.PROXY_PORT);
      String authorization = proxySettings.getProxyLogin();
      String password = proxySettings.getPlainProxyPassword();

      // Entries are split on commas only, so any spaces after the commas remain in the entries.
      String[] noProxy = proxySettings.PROXY_EXCEPTIONS != null
          ? proxySettings.PROXY_EXCEPTIONS.split(",")
          : null;

      // The login becomes login:password only when a non-empty password is set.
      if (password != null && !password.isEmpty()) {
        authorization = authorization + ":" + password;
      }

      // SSL is strict only when the certificate state is known and automatic acceptance is off; a
      // null state means not strict.
      boolean strict = (certificateState != null && !certificateState.ACCEPT_AUTOMATICALLY);
      return new AgentHttpSettings(proxy, authorization, strict, noProxy);
    } else {
      return new AgentHttpSettings(null, null, true, null);
    }
  }

  public static AgentHttpSettings fromCustomSettings(String host, Integer port, boolean authEnabled, String login, String password) {
    // The host must be non-empty and the port must lie in 0–65535; anything else falls back to no
    // proxy with strict SSL.
    boolean validSettings = (host != null && !host.isEmpty() && port != null && port >= 0 && port <= 65535);
    if (!validSettings) {
      return new AgentHttpSettings(null, null, true, null);
    }

    try {
      String proxy = "http://" + host + ":" + port;
      String authorization = null;
      // Credentials are used only when auth is enabled and the login is non-empty; a password
      // given without a login is ignored.
      if (authEnabled && login != null && !login.isEmpty()) {
        authorization = login;
        if (password != null && !password.isEmpty()) {
          authorization = authorization + ":" + password;
        }
      }

      CertificateManager.Config certificateState = CertificateManager.getInstance().getState();
      boolean strict = (certificateState != null && !certificateState.ACCEPT_AUTOMATICALLY);

      return new AgentHttpSettings(proxy, authorization, strict, null);
    } catch (Exception e) {
      return new AgentHttpSettings(null, null, true, null);
    }
  }
}
