// Stand-in for the IntelliJ Platform: HttpProxyConfigurable (settings page editing the IDE proxy), written from the plug-in's call sites.
package com.intellij.util.net;

import com.intellij.openapi.options.Configurable;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import java.awt.FlowLayout;
import java.util.Objects;

public class HttpProxyConfigurable implements Configurable {
    private final HttpConfigurable settings;
    private JCheckBox useProxy;
    private JTextField host;
    private JTextField port;
    private JTextField exceptions;
    private JTextField login;
    private JPasswordField password;

    public HttpProxyConfigurable() {
        this(HttpConfigurable.getInstance());
    }

    public HttpProxyConfigurable(HttpConfigurable settings) {
        this.settings = settings;
    }

    @Override
    public String getDisplayName() {
        return "HTTP Proxy";
    }

    private static JPanel row(String label, JComponent field) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.add(new JLabel(label));
        p.add(field);
        return p;
    }

    /**
     * Offers only the manual HTTP proxy fields, while the IntelliJ page also lets the user choose
     * no proxy, auto-detected or PAC settings, and a SOCKS proxy.
     */
    @Override
    public JComponent createComponent() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        useProxy = new JCheckBox("Manual proxy configuration (HTTP)");
        host = new JTextField(25);
        port = new JTextField(6);
        exceptions = new JTextField(30);
        login = new JTextField(15);
        password = new JPasswordField(15);
        panel.add(useProxy);
        panel.add(row("Host name:", host));
        panel.add(row("Port number:", port));
        panel.add(row("No proxy for (comma separated):", exceptions));
        panel.add(row("Login:", login));
        panel.add(row("Password:", password));
        reset();
        return panel;
    }

    @Override
    public boolean isModified() {
        if (useProxy == null) return false;
        return useProxy.isSelected() != settings.USE_HTTP_PROXY
            || !Objects.equals(host.getText(), nullToEmpty(settings.PROXY_HOST))
            || !Objects.equals(port.getText(), String.valueOf(settings.PROXY_PORT))
            || !Objects.equals(exceptions.getText(), nullToEmpty(settings.PROXY_EXCEPTIONS))
            || !Objects.equals(login.getText(), nullToEmpty(settings.getProxyLogin()))
            || !Objects.equals(new String(password.getPassword()), nullToEmpty(settings.getPlainProxyPassword()));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    @Override
    public void apply() {
        if (useProxy == null) return;
        settings.USE_HTTP_PROXY = useProxy.isSelected();
        settings.PROXY_HOST = host.getText().trim();
        try {
            settings.PROXY_PORT = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException ignored) {
        }
        settings.PROXY_EXCEPTIONS = exceptions.getText().trim().isEmpty() ? null : exceptions.getText().trim();
        settings.PROXY_AUTHENTICATION = !login.getText().isEmpty();
        settings.setProxyLogin(login.getText().isEmpty() ? null : login.getText());
        String pw = new String(password.getPassword());
        settings.setPlainProxyPassword(pw.isEmpty() ? null : pw);
    }

    @Override
    public void reset() {
        if (useProxy == null) return;
        useProxy.setSelected(settings.USE_HTTP_PROXY);
        host.setText(nullToEmpty(settings.PROXY_HOST));
        port.setText(String.valueOf(settings.PROXY_PORT));
        exceptions.setText(nullToEmpty(settings.PROXY_EXCEPTIONS));
        login.setText(nullToEmpty(settings.getProxyLogin()));
        password.setText(nullToEmpty(settings.getPlainProxyPassword()));
    }
}
