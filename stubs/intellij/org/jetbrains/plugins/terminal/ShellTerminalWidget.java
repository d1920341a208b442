// Stand-in for the IntelliJ Platform: a shell session in a terminal tab; the shell runs as a process fed by pipes and its output is kept as text, written from the plug-in's call sites.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shell runs over plain pipes with TERM=dumb, not in a pseudo-terminal as in the IDE's
 * terminal, so programs that test for a terminal find none and the output is kept as text rather
 * than as a drawn screen.
 */
public class ShellTerminalWidget extends JPanel implements Disposable {
    /** Printed by the shell after each command; never shown. */
    private static final String DONE_MARK = "\u001E__terminal_command_done__\u001E\n";
    private static final String PASTE_START = "\u001B[200~";
    private static final String PASTE_END = "\u001B[201~";

    private final Project project;
    private final String workingDirectory;
    private final List<String> shellCommand = new ArrayList<>();
    private final StringBuilder buffer = new StringBuilder();
    private final AtomicInteger runningCommands = new AtomicInteger();
    private final JTextArea output = new JTextArea();
    private final JTextField input = new JTextField();
    private final ProcessTtyConnector connector = new ProcessTtyConnector();
    private Process process;
    private OutputStream stdin;

    /** The cursor position of the text screen. */
    public final class TerminalState {
        /** 1-based row of the cursor: the line after the last complete line of output. */
        public int getCursorY() {
            synchronized (buffer) {
                int lines = 0;
                for (int i = 0; i < buffer.length(); i++) if (buffer.charAt(i) == '\n') lines++;
                return lines + 1;
            }
        }
    }

    /** The text buffer; the whole output stays on screen, so there is no scrolled-off history. */
    public final class TextBuffer {
        /**
         * This is always 0 here; the IDE's terminal keeps lines that scroll off the screen as
         * history, so its count grows with output.
         */
        public int getHistoryLinesCount() { return 0; }
    }

    /** The connection to the shell: text written goes to the prompt as if typed. */
    public class TtyConnector {
        /**
         * The IDE's connector writes the bytes to the shell's terminal, but this stub types them
         * into the input field instead. It runs them only when they end in a CR or LF and are not
         * wrapped in bracketed-paste markers.
         */
        public void write(String text) throws IOException {
            typeText(text);
        }

    }

    public final class ProcessTtyConnector extends TtyConnector {
        public Process getProcess() { return process; }

        /**
         * Counts the commands sent by executeCommand until the shell prints the mark after each
         * one. Commands typed by other routes are not counted.
         */
        boolean hasRunningCommands() { return runningCommands.get() > 0; }
    }

    public ShellTerminalWidget(Project project, String workingDirectory) {
        super(new BorderLayout());
        this.project = project;
        this.workingDirectory = workingDirectory;
        shellCommand.add(TerminalOptionsProvider.getInstance().getShellPath());
        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        input.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        input.addActionListener(e -> {
            String line = input.getText();
            input.setText("");
            try {
                executeCommand(line);
            } catch (IOException ignored) {
                // shown by the widget as missing output
            }
        });
        add(new JScrollPane(output), BorderLayout.CENTER);
        add(input, BorderLayout.SOUTH);
        startShell();
    }

    private synchronized void startShell() {
        ProcessBuilder pb = new ProcessBuilder(shellCommand);
        if (workingDirectory != null && !workingDirectory.isEmpty() && new File(workingDirectory).isDirectory()) {
            pb.directory(new File(workingDirectory));
        }
        pb.environment().put("TERM", "dumb");
        pb.redirectErrorStream(true);
        try {
            process = pb.start();
            stdin = process.getOutputStream();
        } catch (IOException e) {
            append("Cannot start shell " + shellCommand + ": " + e.getMessage() + "\n");
            return;
        }
        Process p = process;
        Thread reader = new Thread(() -> readOutput(p), "terminal output: " + shellCommand);
        reader.setDaemon(true);
        reader.start();
    }

    private void readOutput(Process p) {
        StringBuilder carry = new StringBuilder();
        char[] buf = new char[8192];
        try (Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
            int n;
            while ((n = r.read(buf)) >= 0) {
                carry.append(buf, 0, n);
                drain(carry);
            }
        } catch (IOException ignored) {
            // shell gone
        }
        if (carry.length() > 0) append(carry.toString());
        runningCommands.set(0);
    }

    /** Shows text before any complete end-of-command mark; holds back what may be the start of one. */
    private void drain(StringBuilder carry) {
        while (true) {
            int mark = carry.indexOf(DONE_MARK);
            if (mark >= 0) {
                String before = carry.substring(0, mark);
                carry.delete(0, mark + DONE_MARK.length());
                if (!before.isEmpty()) append(before);
                synchronized (buffer) {
                    if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n') append("\n");
                }
                runningCommands.updateAndGet(v -> Math.max(0, v - 1));
                continue;
            }
            int keep = carry.length();
            for (int p = Math.max(0, carry.length() - DONE_MARK.length() + 1); p < carry.length(); p++) {
                if (DONE_MARK.startsWith(carry.substring(p))) {
                    keep = p;
                    break;
                }
            }
            if (keep > 0) {
                append(carry.substring(0, keep));
                carry.delete(0, keep);
            }
            return;
        }
    }

    private void append(String text) {
        synchronized (buffer) {
            buffer.append(text);
        }
        SwingUtilities.invokeLater(() -> {
            output.append(text);
            output.setCaretPosition(output.getDocument().getLength());
        });
    }

    /** Runs one command line in the shell, shown after a "$ " prompt. */
    public void executeCommand(String shellCommand) throws IOException {
        if (process == null || !process.isAlive()) startShell();
        if (process == null) throw new IOException("The shell is not running");
        append("$ " + shellCommand + "\n");
        runningCommands.incrementAndGet();
        String script = shellCommand + "\nprintf '\\036__terminal_command_done__\\036\\n'\n";
        synchronized (this) {
            try {
                stdin.write(script.getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            } catch (IOException e) {
                runningCommands.decrementAndGet();
                throw e;
            }
        }
    }

    private void typeText(String text) {
        String typed = text.replace(PASTE_START, "").replace(PASTE_END, "");
        boolean pasted = text.contains(PASTE_START);
        boolean submit = !pasted && (typed.endsWith("\r") || typed.endsWith("\n"));
        String clean = submit ? typed.substring(0, typed.length() - 1) : typed;
        SwingUtilities.invokeLater(() -> {
            input.setText(input.getText() + clean.replace("\r\n", "\n"));
            if (submit) input.postActionEvent();
        });
    }

    public TerminalState getTerminal() { return new TerminalState(); }

    public TextBuffer getTerminalTextBuffer() { return new TextBuffer(); }

    /** All output so far, with the commands after their prompts. */
    public String getText() {
        synchronized (buffer) {
            return buffer.toString();
        }
    }

    public TtyConnector getTtyConnector() { return connector; }

    public static ProcessTtyConnector getProcessTtyConnector(TtyConnector connector) {
        return connector instanceof ProcessTtyConnector ? (ProcessTtyConnector) connector : null;
    }

    public boolean hasRunningCommands() { return runningCommands.get() > 0; }

    /** What is typed at the prompt and not yet run. */
    public String getTypedShellCommand() { return input.getText(); }

    public List<String> getShellCommand() { return new ArrayList<>(shellCommand); }

    public static ShellTerminalWidget asShellJediTermWidget(Object widget) {
        return widget instanceof ShellTerminalWidget ? (ShellTerminalWidget) widget : null;
    }

    @Override
    public boolean requestFocusInWindow() { return input.requestFocusInWindow(); }

    @Override
    public void dispose() {
        Process p = process;
        if (p != null) {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
    }
}
