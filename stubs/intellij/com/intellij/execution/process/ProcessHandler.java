// Stand-in for the IntelliJ Platform: a handle on a running process: listeners, start notification, output and termination events, written from the plug-in's call sites.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ProcessHandler {
    private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
    private final CountDownLatch terminated = new CountDownLatch(1);
    private final Object textLock = new Object();
    private volatile boolean startNotified;
    private volatile boolean terminating;
    private volatile boolean isTerminated;
    private volatile Integer exitCode;

    public void addProcessListener(ProcessListener listener) { listeners.add(listener); }

    /** Tells the listeners the process started; subclasses begin reading its output after this. */
    public void startNotify() {
        if (startNotified) return;
        startNotified = true;
        ProcessEvent event = new ProcessEvent(this);
        for (ProcessListener l : listeners) l.startNotified(event);
        onStartNotified();
    }

    /** Called once after {@link #startNotify()} delivered its event. */
    protected void onStartNotified() {}

    public boolean isStartNotified() { return startNotified; }

    public void destroyProcess() {
        if (isTerminated || terminating) return;
        terminating = true;
        fireWillTerminate(true);
        destroyProcessImpl();
    }

    private void fireWillTerminate(boolean willBeDestroyed) {
        ProcessEvent event = new ProcessEvent(this);
        for (ProcessListener l : listeners) l.processWillTerminate(event, willBeDestroyed);
    }

    protected abstract void destroyProcessImpl();

    protected abstract void detachProcessImpl();

    public abstract boolean detachIsDefault();

    /** The stdin of the process, written byte for byte. */
    public abstract OutputStream getProcessInput();

    public boolean isProcessTerminated() { return isTerminated; }

    public Integer getExitCode() { return exitCode; }

    public void waitFor() {
        try {
            terminated.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean waitFor(long timeoutInMilliseconds) {
        try {
            return terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Delivers text to the listeners; deliveries from the stdout and stderr readers never overlap. */
    public void notifyTextAvailable(String text, Key<?> outputType) {
        if (text == null || text.isEmpty()) return;
        synchronized (textLock) {
            ProcessEvent event = new ProcessEvent(this, text);
            for (ProcessListener l : listeners) l.onTextAvailable(event, outputType);
        }
    }

    protected void notifyProcessTerminated(int exitCode) {
        if (isTerminated) return;
        this.exitCode = exitCode;
        synchronized (textLock) {
            if (!terminating) {
                terminating = true;
                fireWillTerminate(true);
            }
            isTerminated = true;
        }
        ProcessEvent event = new ProcessEvent(this, exitCode);
        for (ProcessListener l : listeners) l.processTerminated(event);
        terminated.countDown();
    }

    protected void notifyProcessDetached() {
        notifyProcessTerminated(exitCode == null ? 0 : exitCode);
    }
}
