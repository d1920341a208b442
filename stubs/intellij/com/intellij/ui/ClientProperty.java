// Stand-in for the IntelliJ Platform: ClientProperty, typed access to Swing client properties, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.JComponent;

public final class ClientProperty {
    private ClientProperty() {}

    public static void put(JComponent component, Object key, Object value) {
        component.putClientProperty(key, value);
    }

    public static Object get(JComponent component, Object key) {
        return component.getClientProperty(key);
    }

}
