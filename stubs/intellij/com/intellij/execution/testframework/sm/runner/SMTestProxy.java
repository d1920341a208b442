// Stand-in for the IntelliJ Platform: a node (suite or test) of a test run's result tree, written from the plug-in's call sites.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Location;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

public class SMTestProxy {
    private final String name;
    private final boolean isSuite;
    private final String locationUrl;
    private final List<SMTestProxy> children = new ArrayList<>();
    private SMTestProxy parent;
    private TestStateInfo.Magnitude magnitude = TestStateInfo.Magnitude.NOT_RUN_INDEX;
    private String errorMessage;
    private String stacktrace;

    public SMTestProxy(String testName, boolean isSuite, String locationUrl) {
        this.name = testName;
        this.isSuite = isSuite;
        this.locationUrl = locationUrl;
    }

    public String getName() { return name; }

    public boolean isSuite() { return isSuite; }

    public SMTestProxy getParent() { return parent; }

    public List<SMTestProxy> getChildren() { return new ArrayList<>(children); }

    public void addChild(SMTestProxy child) {
        children.add(child);
        child.parent = this;
    }

    public TestStateInfo.Magnitude getMagnitudeInfo() { return magnitude; }

    public String getErrorMessage() { return errorMessage; }

    public String getStacktrace() { return stacktrace; }

    /** The stand-in host has no test locators, so no location is resolved from the location URL. */
    public Location<?> getLocation(Project project, GlobalSearchScope searchScope) { return null; }

    public static class SMRootTestProxy extends SMTestProxy {
        public SMRootTestProxy() { super("[root]", true, null); }
    }
}
