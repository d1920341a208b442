// Stand-in for the IntelliJ Platform: a process handler that ends its process softly first and forcibly if it does not exit, written from the plug-in's call sites.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

public class KillableProcessHandler extends OSProcessHandler {
    private static final long FORCE_KILL_AFTER_MS = 2000;

    public KillableProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        super(commandLine);
    }

    public KillableProcessHandler(Process process, String commandLine, Charset charset) {
        super(process, commandLine, charset);
    }

    /** Ends the process and its descendants at once. */
    public void killProcess() {
        myProcess.descendants().forEach(ProcessHandle::destroyForcibly);
        myProcess.destroyForcibly();
    }

    @Override
    protected void destroyProcessImpl() {
        super.destroyProcessImpl();
        Thread killer = new Thread(() -> {
            try {
                if (!myProcess.waitFor(FORCE_KILL_AFTER_MS, TimeUnit.MILLISECONDS)) killProcess();
            } catch (InterruptedException ignored) {
                killProcess();
            }
        }, "process killer: " + getCommandLine());
        killer.setDaemon(true);
        killer.start();
    }
}
