// Stand-in for the IntelliJ Platform: Topic (a named listener interface on the message bus), written from the plug-in's call sites.
package com.intellij.util.messages;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Topic<L> {
    public enum BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
    public @interface AppLevel {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
    public @interface ProjectLevel {
    }

    private final String displayName;
    private final Class<L> listenerClass;
    private final BroadcastDirection broadcastDirection;

    public Topic(String displayName, Class<L> listenerClass) {
        this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN);
    }

    public Topic(Class<L> listenerClass) {
        this(listenerClass.getSimpleName(), listenerClass, BroadcastDirection.TO_CHILDREN);
    }

    public Topic(Class<L> listenerClass, BroadcastDirection direction) {
        this(listenerClass.getSimpleName(), listenerClass, direction);
    }

    public Topic(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
        this.displayName = displayName;
        this.listenerClass = listenerClass;
        this.broadcastDirection = direction;
    }

    public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
        return new Topic<>(displayName, listenerClass);
    }

    public static <L> Topic<L> create(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
        return new Topic<>(displayName, listenerClass, direction);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Class<L> getListenerClass() {
        return listenerClass;
    }

    public BroadcastDirection getBroadcastDirection() {
        return broadcastDirection;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
