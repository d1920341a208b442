// Stand-in for the IntelliJ Platform: the no-op base of process listeners, written from the plug-in's call sites.
package com.intellij.execution.process;

public abstract class ProcessAdapter implements ProcessListener {
}
