// Stand-in for the IntelliJ Platform: EmptyProgressIndicator (tracks state, shows nothing), written from the plug-in's call sites.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
    private volatile boolean running;
    private volatile boolean canceled;
    private volatile String text = "";
    private volatile String text2 = "";
    private volatile double fraction;
    private volatile boolean indeterminate = true;

    @Override public void start() { running = true; canceled = false; }
    @Override public void stop() { running = false; }
    @Override public boolean isRunning() { return running; }
    @Override public void cancel() { canceled = true; }
    @Override public boolean isCanceled() { return canceled; }

    @Override
    public void checkCanceled() {
        if (canceled) throw new ProcessCanceledException();
    }

    @Override public String getText() { return text; }
    @Override public void setText(String text) { this.text = text; }
    @Override public String getText2() { return text2; }
    @Override public void setText2(String text) { this.text2 = text; }
    @Override public double getFraction() { return fraction; }
    @Override public void setFraction(double fraction) { this.fraction = fraction; }
    @Override public boolean isIndeterminate() { return indeterminate; }
    @Override public void setIndeterminate(boolean indeterminate) { this.indeterminate = indeterminate; }
}
