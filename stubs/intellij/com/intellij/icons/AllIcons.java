// Stand-in for the IntelliJ Platform: AllIcons, the platform icon set; every icon the plug-in uses is a blank 16x16 placeholder, written from the plug-in's call sites.
package com.intellij.icons;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/**
 * Platform icon set in which each constant is a transparent 16x16 icon: paintIcon draws nothing,
 * and toString gives the group and name, such as AllIcons.Actions.Close, whereas the platform's
 * icons load real images. The constants sit in nested holder classes with private constructors,
 * and each class builds its icons once when it is initialized.
 */
public final class AllIcons {
    private AllIcons() {}

    /** Missing art: a transparent 16x16 icon that keeps its name for debugging. */
    private static Icon blank(String name) {
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {}
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
            @Override public String toString() { return "AllIcons." + name; }
        };
    }

    public static final class Actions {
        private Actions() {}

        public static final Icon AddFile = blank("Actions.AddFile");
        public static final Icon Back = blank("Actions.Back");
        public static final Icon Cancel = blank("Actions.Cancel");
        public static final Icon Checked = blank("Actions.Checked");
        public static final Icon Close = blank("Actions.Close");
        public static final Icon Diff = blank("Actions.Diff");
        public static final Icon Edit = blank("Actions.Edit");
        public static final Icon Execute = blank("Actions.Execute");
        public static final Icon Exit = blank("Actions.Exit");
        public static final Icon GC = blank("Actions.GC");
        public static final Icon MoreHorizontal = blank("Actions.MoreHorizontal");
        public static final Icon NextOccurence = blank("Actions.NextOccurence");
        public static final Icon PreviousOccurence = blank("Actions.PreviousOccurence");
        public static final Icon Redo = blank("Actions.Redo");
        public static final Icon Refresh = blank("Actions.Refresh");
        public static final Icon Search = blank("Actions.Search");
        public static final Icon Suspend = blank("Actions.Suspend");
        public static final Icon Undo = blank("Actions.Undo");
    }

    public static final class Debugger {
        private Debugger() {}

        public static final Icon Console = blank("Debugger.Console");
        public static final Icon Db_invalid_breakpoint = blank("Debugger.Db_invalid_breakpoint");
    }

    public static final class Diff {
        private Diff() {}

        public static final Icon ApplyNotConflictsRight = blank("Diff.ApplyNotConflictsRight");
    }

    public static final class FileTypes {
        private FileTypes() {}

        public static final Icon Any_type = blank("FileTypes.Any_type");
        public static final Icon Image = blank("FileTypes.Image");
        public static final Icon Text = blank("FileTypes.Text");
    }

    public static final class General {
        private General() {}

        public static final Icon Add = blank("General.Add");
        public static final Icon ArrowDown = blank("General.ArrowDown");
        public static final Icon ArrowRight = blank("General.ArrowRight");
        public static final Icon BalloonInformation = blank("General.BalloonInformation");
        public static final Icon ContextHelp = blank("General.ContextHelp");
        public static final Icon Error = blank("General.Error");
        public static final Icon ExternalTools = blank("General.ExternalTools");
        public static final Icon Information = blank("General.Information");
        public static final Icon InspectionsOK = blank("General.InspectionsOK");
        public static final Icon Modified = blank("General.Modified");
        public static final Icon Remove = blank("General.Remove");
        public static final Icon Reset = blank("General.Reset");
        public static final Icon Settings = blank("General.Settings");
        public static final Icon Warning = blank("General.Warning");
    }

    public static final class Ide {
        private Ide() {}

        public static final Icon External_link_arrow = blank("Ide.External_link_arrow");
    }

    public static final class Nodes {
        private Nodes() {}

        public static final Icon Console = blank("Nodes.Console");
        public static final Icon Folder = blank("Nodes.Folder");
    }

    public static final class Toolwindows {
        private Toolwindows() {}

        public static final Icon ToolWindowMessages = blank("Toolwindows.ToolWindowMessages");
    }
}
