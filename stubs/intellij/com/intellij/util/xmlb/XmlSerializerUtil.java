// Stand-in for the IntelliJ Platform: XmlSerializerUtil, written from the plug-in's call sites.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class XmlSerializerUtil {
    private XmlSerializerUtil() {
    }

    /** Copies the instance fields of from onto to (both of the same class, or to a subclass of from's class). */
    public static <T> void copyBean(T from, T to) {
        if (from == null || to == null || from == to) return;
        for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (!c.isInstance(to)) continue;
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || f.isSynthetic()) continue;
                try {
                    f.setAccessible(true);
                    f.set(to, f.get(from));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
    }

}
