// Stand-in for the IntelliJ Platform: CheckedDisposable, written from the plug-in's call sites.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

public interface CheckedDisposable extends Disposable {
    boolean isDisposed();
}
