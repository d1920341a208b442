// Stand-in for the IntelliJ Platform: the kind of code completion, written from the plug-in's call sites.
package com.intellij.codeInsight.completion;

public enum CompletionType {
    BASIC, SMART
}
