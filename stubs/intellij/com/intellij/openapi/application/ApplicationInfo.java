// Stand-in for the IntelliJ Platform: ApplicationInfo (product name and build of the stand-in host; build from -Didea.build, default IC-251.1), written from the plug-in's call sites.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();
    private final BuildNumber build;

    protected ApplicationInfo() {
        BuildNumber b = BuildNumber.fromString(System.getProperty("idea.build", "IC-251.1"));
        this.build = b != null ? b : new BuildNumber("IC", 251, 1);
    }

    public static ApplicationInfo getInstance() {
        return INSTANCE;
    }

    public BuildNumber getBuild() {
        return build;
    }

    public String getVersionName() {
        return System.getProperty("idea.version.name", "IntelliJ IDEA");
    }

    public String getMajorVersion() {
        return String.valueOf(2000 + build.getBaselineVersion() / 10);
    }

    public String getMinorVersion() {
        return String.valueOf(build.getBaselineVersion() % 10);
    }

    public String getMicroVersion() {
        int[] c = build.getComponents();
        return c.length > 1 ? String.valueOf(c[1]) : "0";
    }

    public String getFullVersion() {
        return getMajorVersion() + "." + getMinorVersion() + "." + getMicroVersion();
    }

}
