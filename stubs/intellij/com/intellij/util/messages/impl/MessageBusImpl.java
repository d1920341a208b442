// Stand-in for the IntelliJ Platform: the message bus behind Application and Project (synchronous delivery to subscribers, app topics reach project buses), written from the plug-in's call sites.
package com.intellij.util.messages.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBusImpl implements MessageBus {
    private static final Logger LOG = Logger.getInstance(MessageBusImpl.class);

    private final String owner;
    private final MessageBusImpl parent;
    private final List<MessageBusImpl> children = new CopyOnWriteArrayList<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Map<Topic<?>, Object> publishers = new ConcurrentHashMap<>();
    private volatile boolean disposed;

    public MessageBusImpl(String owner, MessageBusImpl parent) {
        this.owner = owner;
        this.parent = parent;
        if (parent != null) parent.children.add(this);
    }

    @Override
    public MessageBus getParent() {
        return parent;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean hasUndeliveredEvents(Topic<?> topic) {
        return false;
    }

    @Override
    public MessageBusConnection connect() {
        Connection c = new Connection();
        connections.add(c);
        return c;
    }

    @Override
    public MessageBusConnection connect(Disposable parentDisposable) {
        Connection c = new Connection();
        connections.add(c);
        Disposer.register(parentDisposable, c);
        return c;
    }

    @Override
    public MessageBusConnection connect(CoroutineScope coroutineScope) {
        Connection c = new Connection();
        connections.add(c);
        Job job = coroutineScope.getCoroutineContext().get(Job.Key);
        if (job != null) {
            job.invokeOnCompletion(cause -> {
                c.disconnect();
                return Unit.INSTANCE;
            });
        }
        return c;
    }

    /**
     * For the stand-in host (plugin.xml applicationListeners/projectListeners): subscribes the handler to every
     * topic whose listener class is the given one, whatever Topic object it is published through.
     */
    @SuppressWarnings("unchecked")
    public MessageBusConnection subscribeToListenerClass(Class<?> listenerClass, Object handler, Disposable parentDisposable) {
        Connection c = new Connection();
        c.subscriptions.add(new Subscription(new Topic<>(listenerClass.getName(), (Class<Object>) listenerClass), handler, true));
        connections.add(c);
        if (parentDisposable != null) Disposer.register(parentDisposable, c);
        return c;
    }

    /** For the stand-in host's unload of a plug-in: disconnects the connections, here and on child buses, with a handler of its classes. */
    public void disconnectHandlers(java.util.function.Predicate<Class<?>> own) {
        for (Connection c : connections) if (c.subscriptions.stream().anyMatch(s -> own.test(s.handler.getClass()))) c.disconnect();
        for (MessageBusImpl child : children) child.disconnectHandlers(own);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <L> L syncPublisher(Topic<L> topic) {
        return (L) publishers.computeIfAbsent(topic, t -> createPublisher(topic));
    }

    private <L> Object createPublisher(Topic<L> topic) {
        Class<L> cls = topic.getListenerClass();
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return "Publisher(" + topic + ")";
                }
            }
            for (Object subscriber : collectSubscribers(topic)) {
                try {
                    method.setAccessible(true);
                    method.invoke(subscriber, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    LOG.error("Subscriber of " + topic + " failed in " + method.getName(), cause);
                } catch (Throwable t) {
                    LOG.error("Cannot deliver " + method.getName() + " of " + topic, t);
                }
            }
            return defaultValue(method.getReturnType());
        };
        return Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, handler);
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }

    private List<Object> collectSubscribers(Topic<?> topic) {
        List<Object> result = new ArrayList<>();
        collect(topic, result, true);
        if (topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_PARENT && parent != null) {
            parent.collect(topic, result, false);
        }
        return result;
    }

    private void collect(Topic<?> topic, List<Object> result, boolean includeChildren) {
        if (disposed) return;
        for (Connection c : connections) {
            for (Subscription s : c.subscriptions) {
                if (s.topic == topic || (s.anyTopicOfClass && s.topic.getListenerClass() == topic.getListenerClass())) {
                    result.add(s.handler);
                }
            }
        }
        if (!includeChildren) return;
        Topic.BroadcastDirection direction = topic.getBroadcastDirection();
        if (direction == Topic.BroadcastDirection.TO_CHILDREN) {
            for (MessageBusImpl child : children) child.collect(topic, result, true);
        } else if (direction == Topic.BroadcastDirection.TO_DIRECT_CHILDREN) {
            for (MessageBusImpl child : children) child.collect(topic, result, false);
        }
    }

    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        for (MessageBusImpl child : children) child.dispose();
        for (Connection c : connections) c.disconnect();
        connections.clear();
        if (parent != null) parent.children.remove(this);
    }

    @Override
    public String toString() {
        return "MessageBus(" + owner + ")";
    }

    private static final class Subscription {
        final Topic<?> topic;
        final Object handler;
        final boolean anyTopicOfClass;

        Subscription(Topic<?> topic, Object handler) {
            this(topic, handler, false);
        }

        Subscription(Topic<?> topic, Object handler, boolean anyTopicOfClass) {
            this.topic = topic;
            this.handler = handler;
            this.anyTopicOfClass = anyTopicOfClass;
        }
    }

    private final class Connection implements MessageBusConnection {
        final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
        volatile Object defaultHandler;

        @Override
        public <L> void subscribe(Topic<L> topic, L handler) {
            if (handler == null) throw new IllegalArgumentException("null handler for " + topic);
            subscriptions.add(new Subscription(topic, handler));
        }

        @Override
        public <L> void subscribe(Topic<L> topic) {
            if (defaultHandler == null) throw new IllegalStateException("no default handler for " + topic);
            subscriptions.add(new Subscription(topic, defaultHandler));
        }

        @Override
        public void setDefaultHandler(Object handler) {
            defaultHandler = handler;
        }

        @Override
        public void deliverImmediately() {
        }

        @Override
        public void disconnect() {
            subscriptions.clear();
            connections.remove(this);
        }

        @Override
        public void dispose() {
            disconnect();
        }
    }
}
