// Stand-in for the IntelliJ Platform: DynamicBundle (a message bundle read from the plug-in's resources), written from the plug-in's call sites.
package com.intellij;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DynamicBundle {
    private final String pathToBundle;
    private volatile ResourceBundle bundle;

    public DynamicBundle(String pathToBundle) {
        this.pathToBundle = pathToBundle;
    }

    private ResourceBundle getResourceBundle() {
        ResourceBundle b = bundle;
        if (b == null) {
            b = ResourceBundle.getBundle(pathToBundle, java.util.Locale.getDefault(), getClass().getClassLoader());
            bundle = b;
        }
        return b;
    }

    /** The text for the key; a MessageFormat pattern is filled in only when parameters are given. Unknown keys give "!key!". */
    public String getMessage(String key, Object... params) {
        String value;
        try {
            value = getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
        if (params != null && params.length > 0 && value.indexOf('{') >= 0) {
            return MessageFormat.format(value, params);
        }
        return value;
    }
}
