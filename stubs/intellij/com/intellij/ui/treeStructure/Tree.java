// Stand-in for the IntelliJ Platform: Tree, a JTree with the platform defaults, written from the plug-in's call sites.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
    public Tree() {
        this(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    public Tree(TreeModel model) {
        super(model);
        setRowHeight(0);
    }
}
