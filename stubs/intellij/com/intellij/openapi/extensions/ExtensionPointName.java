// Stand-in for the IntelliJ Platform: ExtensionPointName with the registry of extensions (the host registers plugin.xml extensions here), written from the plug-in's call sites.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtensionPointName<T> {
    private static final Logger LOG = Logger.getInstance(ExtensionPointName.class);
    private static final Map<String, List<Entry>> extensions = new ConcurrentHashMap<>();
    private static final Map<String, List<ExtensionPointListener<?>>> listeners = new ConcurrentHashMap<>();

    private final String name;

    public ExtensionPointName(String name) {
        this.name = name;
    }

    public static <T> ExtensionPointName<T> create(String name) {
        return new ExtensionPointName<>(name);
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public List<T> getExtensionList() {
        List<T> result = new ArrayList<>();
        for (Entry e : extensions.getOrDefault(name, List.of())) {
            Object instance = e.instance();
            if (instance != null) result.add((T) instance);
        }
        return result;
    }

    /**
     * Every Throwable is logged and the loop goes on, cancellation included, whereas the platform
     * rethrows its cancellation exceptions instead of logging them.
     */
    public void forEachExtensionSafe(java.util.function.Consumer<? super T> consumer) {
        for (T t : getExtensionList()) {
            try {
                consumer.accept(t);
            } catch (Throwable e) {
                LOG.error("Extension of " + name + " failed", e);
            }
        }
    }

    public void addExtensionPointListener(ExtensionPointListener<T> listener, Disposable parentDisposable) {
        List<ExtensionPointListener<?>> list = listeners.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
        list.add(listener);
        if (parentDisposable != null) {
            Disposer.register(parentDisposable, () -> list.remove(listener));
        }
    }

    /** For the stand-in host: registers an extension class (created on first use with constructor injection). */
    public static void registerExtension(String extensionPointName, String implementationClass, PluginDescriptor descriptor) {
        add(extensionPointName, new Entry(implementationClass, null, descriptor));
    }

    /** For the stand-in host: registers an extension instance (e.g. a bean built from plugin.xml attributes). */
    public static void registerExtension(String extensionPointName, Object instance, PluginDescriptor descriptor) {
        add(extensionPointName, new Entry(null, instance, descriptor));
    }

    /** For the stand-in host: drops the extensions a plug-in registered, as its unload does; the listeners hear of each removed one that was created. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void unregisterExtensions(PluginDescriptor descriptor) {
        extensions.forEach((epName, entries) -> {
            for (Entry entry : entries) {
                if (entry.descriptor != descriptor) continue;
                entries.remove(entry);
                if (entry.created == null) continue;
                for (ExtensionPointListener l : listeners.getOrDefault(epName, List.of())) {
                    try {
                        l.extensionRemoved(entry.created, descriptor);
                    } catch (Throwable t) {
                        LOG.error("Extension point listener of " + epName + " failed", t);
                    }
                }
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void add(String epName, Entry entry) {
        extensions.computeIfAbsent(epName, k -> new CopyOnWriteArrayList<>()).add(entry);
        List<ExtensionPointListener<?>> list = listeners.get(epName);
        if (list != null && !list.isEmpty()) {
            Object instance = entry.instance();
            if (instance != null) {
                for (ExtensionPointListener l : list) {
                    try {
                        l.extensionAdded(instance, entry.descriptor);
                    } catch (Throwable t) {
                        LOG.error("Extension point listener of " + epName + " failed", t);
                    }
                }
            }
        }
    }

    private static final class Entry {
        final String className;
        final PluginDescriptor descriptor;
        volatile Object created;
        boolean failed;

        Entry(String className, Object instance, PluginDescriptor descriptor) {
            this.className = className;
            this.created = instance;
            this.descriptor = descriptor;
        }

        /**
         * A class that fails to load or construct is never retried: the failed flag makes later
         * calls give null, and the list and the listeners then leave that entry out.
         */
        synchronized Object instance() {
            if (created != null || failed) return created;
            try {
                ClassLoader loader = descriptor != null && descriptor.getPluginClassLoader() != null
                    ? descriptor.getPluginClassLoader() : ExtensionPointName.class.getClassLoader();
                Class<?> cls = Class.forName(className, true, loader);
                created = ((ComponentManagerImpl) ApplicationManager.getApplication()).instantiate(cls);
            } catch (Throwable t) {
                failed = true;
                LOG.error("Cannot create extension " + className, t);
            }
            return created;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
