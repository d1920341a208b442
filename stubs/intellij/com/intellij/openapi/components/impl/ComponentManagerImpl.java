// Stand-in for the IntelliJ Platform: the service container shared by Application, Project and Module (services created on first use, constructor args from Project/CoroutineScope) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.components.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.ServiceRegistry;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.impl.MessageBusImpl;
import kotlinx.coroutines.CoroutineScope;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ComponentManagerImpl extends UserDataHolderBase implements ComponentManager, Disposable.Parent {
    private static final Logger LOG = Logger.getInstance(ComponentManagerImpl.class);
    /** Persistent state kept in memory for the life of the process, keyed by level, owner and state name, and in the config folder's files. */
    private static final Map<String, Object> savedStates = new ConcurrentHashMap<>();
    private static final ThreadLocal<Set<Class<?>>> creating = ThreadLocal.withInitial(HashSet::new);

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> locks = new ConcurrentHashMap<>();
    /** Services whose state is being loaded: only the creating thread (holding the lock) gets them. */
    private final Map<Class<?>, Object> initializing = new ConcurrentHashMap<>();
    private final List<Object> creationOrder = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final MessageBusImpl messageBus;
    private final CoroutineScope coroutineScope;
    private volatile boolean disposed;
    /** The classes of unloaded plug-ins, whose services are not created again. */
    private volatile java.util.function.Predicate<Class<?>> unloaded = cls -> false;

    protected ComponentManagerImpl(String name, ComponentManagerImpl parent) {
        this.messageBus = new MessageBusImpl(name, parent == null ? null : parent.messageBus);
        this.coroutineScope = parent == null ? ServiceScopes.newRootScope(name) : ServiceScopes.childScope(parent.getCoroutineScope(), name);
    }

    /** "app", "project" or "module". */
    protected abstract String getLevel();

    /** A key that tells this container's saved states apart from other containers of the same level. */
    protected String getStateOwnerKey() {
        return "";
    }

    public CoroutineScope getCoroutineScope() {
        return coroutineScope;
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getServiceIfCreated(Class<T> serviceClass) {
        Object s = services.get(serviceClass);
        if (s == null && delegateToApplication(serviceClass)) {
            return ApplicationManager.getApplication().getServiceIfCreated(serviceClass);
        }
        return (T) s;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        Object existing = services.get(serviceClass);
        if (existing != null) return (T) existing;
        if (delegateToApplication(serviceClass)) {
            return ApplicationManager.getApplication().getService(serviceClass);
        }
        if (disposed) return null;
        Object lock = locks.computeIfAbsent(serviceClass, k -> new Object());
        synchronized (lock) {
            existing = services.get(serviceClass);
            if (existing == null) existing = initializing.get(serviceClass);
            if (existing != null) return (T) existing;
            Class<?> impl = implementationClass(serviceClass);
            if (impl == null || unloaded.test(impl)) return null;
            Set<Class<?>> inProgress = creating.get();
            if (!inProgress.add(serviceClass)) {
                throw new IllegalStateException("Cyclic service initialization: " + serviceClass.getName());
            }
            try {
                Object instance = instantiate(impl);
                creationOrder.add(instance);
                // Other threads get the service once its state is loaded.
                initializing.put(serviceClass, instance);
                try {
                    initState(instance);
                } finally {
                    initializing.remove(serviceClass);
                }
                services.put(serviceClass, instance);
                if (instance instanceof Disposable) {
                    Disposer.register(this, (Disposable) instance);
                }
                return (T) instance;
            } finally {
                inProgress.remove(serviceClass);
            }
        }
    }

    /** Project/module containers hand app-level services to the application. */
    private boolean delegateToApplication(Class<?> serviceClass) {
        if ("app".equals(getLevel())) return false;
        String name = serviceClass.getName();
        if (ServiceRegistry.implementationOf(getLevel(), name) != null) return false;
        if (ServiceRegistry.implementationOf("app", name) != null) return true;
        Service service = serviceClass.getAnnotation(Service.class);
        if (service != null) {
            Service.Level[] levels = service.value();
            if (levels.length == 0) return false;
            for (Service.Level l : levels) {
                if (l == Service.Level.PROJECT) return false;
            }
            return true;
        }
        return false;
    }

    private Class<?> implementationClass(Class<?> serviceClass) {
        String implName = ServiceRegistry.implementationOf(getLevel(), serviceClass.getName());
        if (implName != null) {
            try {
                return Class.forName(implName, true, serviceClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                try {
                    return Class.forName(implName, true, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e2) {
                    LOG.error("Service implementation not found: " + implName, e2);
                    return null;
                }
            }
        }
        if (serviceClass.isInterface() || Modifier.isAbstract(serviceClass.getModifiers())) return null;
        return serviceClass;
    }

    /** Creates an instance of the class with the richest constructor taking (Project, CoroutineScope, Module, Application) arguments. */
    public <T> T instantiate(Class<T> cls) {
        Constructor<?> best = null;
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            if (c.isSynthetic()) continue;
            boolean ok = true;
            for (Class<?> p : c.getParameterTypes()) {
                if (!isInjectable(p)) {
                    ok = false;
                    break;
                }
            }
            if (ok && (best == null || c.getParameterCount() > best.getParameterCount())) best = c;
        }
        if (best == null) {
            throw new IllegalStateException("No suitable constructor (Project, CoroutineScope or none) in " + cls.getName());
        }
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) args[i] = argumentFor(types[i], cls);
        try {
            best.setAccessible(true);
            return cls.cast(best.newInstance(args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("Cannot create " + cls.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
    }

    private static boolean isInjectable(Class<?> p) {
        return p == Project.class || p == CoroutineScope.class || p == Module.class || p == Application.class || p == ComponentManager.class;
    }

    protected Object argumentFor(Class<?> type, Class<?> forClass) {
        if (type == CoroutineScope.class) {
            return ServiceScopes.childScope(coroutineScope, forClass.getSimpleName());
        }
        if (type == Application.class) return ApplicationManager.getApplication();
        if (type == ComponentManager.class) return this;
        if (type == Project.class) return projectForInjection();
        if (type == Module.class) return this instanceof Module ? this : null;
        return null;
    }

    protected Project projectForInjection() {
        return null;
    }

    private String stateKey(Object instance) {
        State state = instance.getClass().getAnnotation(State.class);
        String name = state != null ? state.name() : instance.getClass().getName();
        return getLevel() + ":" + getStateOwnerKey() + ":" + name;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initState(Object instance) {
        if (!(instance instanceof PersistentStateComponent)) return;
        PersistentStateComponent component = (PersistentStateComponent) instance;
        try {
            Object saved = savedStates.get(stateKey(instance));
            if (saved == null) saved = StateFiles.read(stateKey(instance), StateFiles.stateClass(instance.getClass(), Map.of()));
            if (saved != null) component.loadState(saved);
            else component.noStateLoaded();
            component.initializeComponent();
        } catch (Throwable t) {
            LOG.warn("Cannot initialize state of " + instance.getClass().getName(), t);
        }
    }

    /** Keeps the current state of every created PersistentStateComponent in memory and in its file. */
    @SuppressWarnings("rawtypes")
    public void saveStates() {
        for (Object instance : creationOrder) {
            if (instance instanceof PersistentStateComponent) {
                try {
                    Object state = ((PersistentStateComponent) instance).getState();
                    if (state != null) savedStates.put(stateKey(instance), state);
                    if (state != null) StateFiles.write(stateKey(instance), state);
                } catch (Throwable t) {
                    LOG.warn("Cannot save state of " + instance.getClass().getName(), t);
                }
            }
        }
    }

    /** Saves the states, then disposes and forgets the created services whose class {@code owned} accepts, newest first (a plug-in's, when it unloads); they are not created again. */
    public void disposeServices(java.util.function.Predicate<Class<?>> owned) {
        saveStates();
        unloaded = unloaded.or(owned);
        List<Object> created = new ArrayList<>(creationOrder);
        java.util.Collections.reverse(created);
        for (Object instance : created) {
            if (!owned.test(instance.getClass())) continue;
            services.values().remove(instance);
            creationOrder.remove(instance);
            if (instance instanceof Disposable) Disposer.dispose((Disposable) instance);
        }
    }

    @Override
    public void beforeTreeDispose() {
        saveStates();
    }

    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        ServiceScopes.cancelScope(coroutineScope);
        messageBus.dispose();
    }
}
