// Stand-in for the IntelliJ Platform: the registry of interface->implementation services (plugin.xml applicationService/projectService) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.components;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in host's start registers the services declared in plugin.xml here, e.g.
 * {@code ServiceRegistry.register(Service.Level.APP, "a.b.FooService", "a.b.FooServiceImpl")}.
 * Light {@code @Service} classes need no registration.
 */
public final class ServiceRegistry {
    private static final Map<String, String> app = new ConcurrentHashMap<>();
    private static final Map<String, String> project = new ConcurrentHashMap<>();
    private static final Map<String, String> module = new ConcurrentHashMap<>();

    static {
        // platform services whose API type is abstract
        register(Service.Level.APP, "com.intellij.openapi.project.ProjectManager", "com.intellij.openapi.project.impl.ProjectManagerImpl");
        register(Service.Level.APP, "com.intellij.openapi.project.ProjectLocator", "com.intellij.openapi.project.impl.ProjectLocatorImpl");
        register(Service.Level.APP, "com.intellij.openapi.progress.ProgressManager", "com.intellij.openapi.progress.impl.ProgressManagerImpl");
        register(Service.Level.APP, "com.intellij.ide.passwordSafe.PasswordSafe", "com.intellij.ide.passwordSafe.impl.FilePasswordSafe");
        register(Service.Level.PROJECT, "com.intellij.openapi.project.DumbService", "com.intellij.openapi.project.impl.DumbServiceImpl");
        register(Service.Level.PROJECT, "com.intellij.openapi.startup.StartupManager", "com.intellij.openapi.startup.impl.StartupManagerImpl");
        register(Service.Level.PROJECT, "com.intellij.openapi.module.ModuleManager", "com.intellij.openapi.module.impl.ModuleManagerImpl");
        register(Service.Level.PROJECT, "com.intellij.openapi.roots.ProjectRootManager", "com.intellij.openapi.roots.impl.ProjectRootManagerImpl");
        register(Service.Level.PROJECT, "com.intellij.openapi.roots.ProjectFileIndex", "com.intellij.openapi.roots.impl.ProjectFileIndexImpl");
        register(Service.Level.PROJECT, "com.intellij.openapi.command.undo.UndoManager", "com.intellij.openapi.command.undo.impl.UndoManagerImpl");
        register(Service.Level.APP, "com.intellij.openapi.command.undo.UndoManager", "com.intellij.openapi.command.undo.impl.UndoManagerImpl");
        register("module", "com.intellij.openapi.roots.ModuleRootManager", "com.intellij.openapi.roots.impl.ModuleRootManagerImpl");
    }

    private ServiceRegistry() {
    }

    public static void register(Service.Level level, String interfaceName, String implName) {
        (level == Service.Level.PROJECT ? project : app).put(interfaceName, implName == null || implName.isEmpty() ? interfaceName : implName);
    }

    /** level: "app"/"application", "project" or "module" (as in plugin.xml applicationService/projectService/moduleService). */
    public static void register(String level, String interfaceName, String implName) {
        String l = level.toLowerCase();
        Map<String, String> map = l.startsWith("project") ? project : l.startsWith("module") ? module : app;
        map.put(interfaceName, implName == null || implName.isEmpty() ? interfaceName : implName);
    }

    public static void register(Service.Level level, Class<?> serviceInterface, Class<?> implementation) {
        register(level, serviceInterface.getName(), implementation.getName());
    }

    /** The implementation class name registered for the interface at that level ("app", "project", "module"), or null. */
    public static String implementationOf(String level, String interfaceName) {
        String l = level.toLowerCase();
        Map<String, String> map = l.startsWith("project") ? project : l.startsWith("module") ? module : app;
        return map.get(interfaceName);
    }
}
