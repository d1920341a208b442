// Stand-in for the IntelliJ Platform: a process handler over a java.lang.Process, reading stdout and stderr on threads after startNotify, written from the plug-in's call sites.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;
import com.intellij.util.io.BaseDataReader;
import com.intellij.util.io.BaseOutputReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OSProcessHandler extends ProcessHandler {
    protected final Process myProcess;
    private final String commandLine;
    private final Charset charset;
    private Thread stdoutReader;
    private Thread stderrReader;

    public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        this(commandLine.createProcess(), commandLine.getCommandLineString(), commandLine.getCharset());
    }

    public OSProcessHandler(Process process, String commandLine, Charset charset) {
        this.myProcess = process;
        this.commandLine = commandLine;
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    }

    public Process getProcess() { return myProcess; }

    public String getCommandLine() { return commandLine; }

    public Charset getCharset() { return charset; }

    /** How output is handed on: {@code splitToLines()} false passes raw chunks as they arrive. */
    protected BaseOutputReader.Options readerOptions() {
        return new BaseOutputReader.Options() {
            @Override
            public BaseDataReader.SleepingPolicy policy() { return BaseDataReader.SleepingPolicy.BLOCKING; }

            @Override
            public boolean splitToLines() { return true; }
        };
    }

    @Override
    protected void onStartNotified() {
        boolean splitToLines = readerOptions().splitToLines();
        stdoutReader = startReader(myProcess.getInputStream(), ProcessOutputTypes.STDOUT, splitToLines, "stdout");
        stderrReader = startReader(myProcess.getErrorStream(), ProcessOutputTypes.STDERR, splitToLines, "stderr");
        Thread waiter = new Thread(() -> {
            int exit;
            while (true) {
                try {
                    exit = myProcess.waitFor();
                    break;
                } catch (InterruptedException ignored) {
                    // keep waiting: the process outlives interrupts of this thread
                }
            }
            // Each reader gets at most 3 seconds to drain before termination is reported, so later
            // output can still arrive after processTerminated; IntelliJ waits for both readers to
            // finish.
            joinQuietly(stdoutReader);
            joinQuietly(stderrReader);
            notifyProcessTerminated(exit);
        }, "process waiter: " + commandLine);
        waiter.setDaemon(true);
        waiter.start();
    }

    private static void joinQuietly(Thread t) {
        if (t == null) return;
        try {
            t.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Thread startReader(InputStream stream, Key<?> type, boolean splitToLines, String name) {
        Thread t = new Thread(() -> readStream(stream, type, splitToLines), "process " + name + " reader: " + commandLine);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void readStream(InputStream stream, Key<?> type, boolean splitToLines) {
        // The decoder keeps state across reads, so a multi-byte character split between two reads
        // is still decoded whole.
        char[] buf = new char[8192];
        StringBuilder line = new StringBuilder();
        try (Reader reader = new InputStreamReader(stream, charset)) {
            int n;
            while ((n = reader.read(buf)) >= 0) {
                if (n == 0) continue;
                if (!splitToLines) {
                    notifyTextAvailable(new String(buf, 0, n), type);
                    continue;
                }
                for (int i = 0; i < n; i++) {
                    char c = buf[i];
                    line.append(c);
                    if (c == '\n') {
                        notifyTextAvailable(line.toString(), type);
                        line.setLength(0);
                    }
                }
                // A partial line with nothing more waiting is handed on as it is (prompts, progress).
                if (line.length() > 0 && !reader.ready()) {
                    notifyTextAvailable(line.toString(), type);
                    line.setLength(0);
                }
            }
        } catch (IOException ignored) {
            // stream closed: the process is gone
        }
        if (line.length() > 0) notifyTextAvailable(line.toString(), type);
    }

    @Override
    protected void destroyProcessImpl() {
        try {
            myProcess.getOutputStream().close();
        } catch (IOException ignored) {
        }
        myProcess.destroy();
        if (!isStartNotified()) {
            startNotify();
        }
    }

    @Override
    protected void detachProcessImpl() {
        // Only the detach notice is sent here, and the readers and waiter thread keep running;
        // IntelliJ also closes the streams and stops waiting for the process.
        Thread t = new Thread(this::notifyProcessDetached, "process detach: " + commandLine);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public boolean detachIsDefault() { return false; }

    @Override
    public OutputStream getProcessInput() { return myProcess.getOutputStream(); }
}
