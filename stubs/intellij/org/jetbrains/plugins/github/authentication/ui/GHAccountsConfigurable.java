// Stand-in for the IntelliJ Platform's GitHub plug-in: its settings page (id settings.github), a plain form where the user adds a GitHub account (server, login, token) that the IDE then knows.
package org.jetbrains.plugins.github.authentication.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import org.jetbrains.plugins.github.api.GithubServerPath;
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager;
import org.jetbrains.plugins.github.authentication.accounts.GithubAccount;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.UUID;
import java.util.stream.Collectors;

public class GHAccountsConfigurable implements Configurable {
    private final JLabel accounts = new JLabel();
    private final JTextField server = new JTextField(GithubServerPath.DEFAULT_HOST, 28);
    private final JTextField login = new JTextField(28);
    private final JPasswordField token = new JPasswordField(28);

    private static GHAccountManager manager() {
        return ApplicationManager.getApplication().getService(GHAccountManager.class);
    }

    @Override
    public String getDisplayName() {
        return "GitHub";
    }

    @Override
    public JComponent createComponent() {
        JPanel form = new JPanel(new GridBagLayout());
        String[] labels = {"Accounts:", "Server:", "Login:", "Token:"};
        JComponent[] fields = {accounts, server, login, token};
        for (int i = 0; i < labels.length; i++) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = i;
            c.insets = new Insets(4, 0, 4, 8);
            c.anchor = GridBagConstraints.WEST;
            JLabel label = new JLabel(labels[i]);
            label.setLabelFor(fields[i]);
            form.add(label, c);
            c.gridx = 1;
            form.add(fields[i], c);
        }
        reset();
        JPanel page = new JPanel(new BorderLayout());
        page.add(new JLabel("Add an account: the server, your login and a token of that login."), BorderLayout.NORTH);
        page.add(form, BorderLayout.WEST);
        JPanel top = new JPanel(new BorderLayout());
        top.add(page, BorderLayout.NORTH);
        return top;
    }

    @Override
    public boolean isModified() {
        return !login.getText().isBlank() && token.getPassword().length > 0;
    }

    /** Adds the account entered (an account of the same login on the same server gets the new token). */
    @Override
    public void apply() {
        // Unlike the GitHub plug-in's own settings page, which signs in by checking the token with
        // the server and takes the login from the reply, this stub stores the server, login and
        // token exactly as typed and sends no request.
        GithubServerPath path = new GithubServerPath(server.getText().trim().replaceFirst("^https?://", "").replaceFirst("/+$", ""));
        String name = login.getText().trim();
        GithubAccount account = manager().getAccountsState().getValue().stream()
                .filter(a -> a.getName().equals(name) && a.getServer().equals(path)).findFirst()
                .orElseGet(() -> new GithubAccount(UUID.randomUUID().toString(), name, path));
        manager().updateAccount(account, new String(token.getPassword()));
        reset();
    }

    @Override
    public void reset() {
        login.setText("");
        token.setText("");
        String known = manager().getAccountsState().getValue().stream()
                .map(a -> a.getName() + " (" + a.getServer().getHost() + ")").collect(Collectors.joining(", "));
        accounts.setText(known.isEmpty() ? "none" : known);
    }
}
