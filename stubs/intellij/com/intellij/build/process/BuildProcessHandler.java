// Stand-in for the IntelliJ Platform: the process handler base of build runs, written from the plug-in's call sites.
package com.intellij.build.process;

import com.intellij.execution.process.ProcessHandler;

public abstract class BuildProcessHandler extends ProcessHandler {
}
