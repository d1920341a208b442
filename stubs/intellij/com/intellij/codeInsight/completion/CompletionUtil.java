// Stand-in for the IntelliJ Platform: completion constants, written from the plug-in's call sites.
package com.intellij.codeInsight.completion;

public final class CompletionUtil {
    /** The placeholder inserted at the caret in the copy of the file that completion examines. */
    public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";
    public static final String DUMMY_IDENTIFIER_TRIMMED = "IntellijIdeaRulezzz";

    private CompletionUtil() {
    }
}
