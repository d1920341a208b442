// Stand-in for the IntelliJ Platform: xmlb Converter (value <-> string for settings), written from the plug-in's call sites.
package com.intellij.util.xmlb;

public abstract class Converter<T> {
    public abstract T fromString(String value);

    public abstract String toString(T value);
}
