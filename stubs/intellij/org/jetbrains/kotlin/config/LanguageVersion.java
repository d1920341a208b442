// Stand-in for the IntelliJ Platform: the Kotlin language/API versions, written from the plug-in's call sites.
package org.jetbrains.kotlin.config;

public enum LanguageVersion {
    KOTLIN_1_8("1.8"),
    KOTLIN_1_9("1.9"),
    KOTLIN_2_0("2.0"),
    KOTLIN_2_1("2.1"),
    KOTLIN_2_2("2.2");

    private final String versionString;

    LanguageVersion(String versionString) { this.versionString = versionString; }

    public String getVersionString() { return versionString; }
}
