// Stand-in for the IntelliJ Platform: ExtendableTextComponent, a text component that shows clickable icons (extensions) at its end, written from the plug-in's call sites.
package com.intellij.ui.components.fields;

import javax.swing.Icon;
import java.util.List;

public interface ExtendableTextComponent {
    List<Extension> getExtensions();

    void setExtensions(Extension... extensions);

    void setExtensions(java.util.Collection<? extends Extension> extensions);

    void addExtension(Extension extension);

    void removeExtension(Extension extension);

    interface Extension {
        Icon getIcon(boolean hovered);

        default String getTooltip() {
            return null;
        }

        default Runnable getActionOnClick() {
            return null;
        }

        static Extension create(Icon icon, String tooltip, Runnable action) {
            return new Extension() {
                @Override public Icon getIcon(boolean hovered) { return icon; }
                @Override public String getTooltip() { return tooltip; }
                @Override public Runnable getActionOnClick() { return action; }
            };
        }
    }
}
