// Stand-in for the IntelliJ Platform: the Java language level of a source file, written from the plug-in's call sites.
package com.intellij.pom.java;

public enum LanguageLevel {
    JDK_1_8(8), JDK_11(11), JDK_17(17), JDK_21(21);

    private final int feature;

    LanguageLevel(int feature) {
        this.feature = feature;
    }

    /** The Java version of this level; its text is the feature number, e.g. "17". */
    public Runtime.Version toJavaVersion() {
        return Runtime.Version.parse(String.valueOf(feature));
    }
}
