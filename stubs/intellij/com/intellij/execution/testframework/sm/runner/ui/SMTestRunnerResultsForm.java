// Stand-in for the IntelliJ Platform: the results panel of a test run, written from the plug-in's call sites.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;

import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SMTestRunnerResultsForm extends JPanel {
    private final SMTestProxy.SMRootTestProxy testsRootNode;

    public SMTestRunnerResultsForm(SMTestProxy.SMRootTestProxy testsRootNode) {
        super(new BorderLayout());
        this.testsRootNode = testsRootNode;
    }

    public SMTestProxy.SMRootTestProxy getTestsRootNode() { return testsRootNode; }
}
