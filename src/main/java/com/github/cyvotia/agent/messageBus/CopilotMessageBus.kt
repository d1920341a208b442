/*
 * Calls every handler subscribed to a topic whenever a method is called on that topic's listener
 * interface. syncPublisher returns one cached dynamic proxy per topic. Each call on the proxy
 * copies the topic's handler list under the read lock. It then invokes the same method on each
 * handler synchronously, in subscription order, through cached method handles. subscribe appends
 * handlers under the write lock and, given a parent Disposable, removes them again when that
 * parent is disposed.
 */
package com.github.cyvotia.agent.messageBus

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Custom message bus implementation for Copilot agent functionality.
 */
class CopilotMessageBus {
    /**
     * Handlers per topic, in subscription order; a plain map, so every access goes through lock.
     */
    private val handlers = mutableMapOf<Topic<*>, MutableList<Any>>()
    /**
     * One proxy per topic, built on the first syncPublisher call and reused afterwards.
     */
    private val publishers = ConcurrentHashMap<Topic<*>, Any>()
    private val lock = ReentrantReadWriteLock()

    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        @Suppress("UNCHECKED_CAST")
        return publishers.computeIfAbsent(topic) {
            val interfaceClass = topic.listenerClass
            val handler = createPublisher(topic)
            Proxy.newProxyInstance(
                interfaceClass.classLoader,
                arrayOf(interfaceClass),
                handler
            )
        } as L
    }

    fun <L : Any> subscribe(topic: Topic<L>, handler: L, parentDisposable: Disposable? = null) {
        lock.write {
            handlers.putIfAbsent(topic, mutableListOf())
            handlers[topic]!!.add(handler)
        }
        if (parentDisposable != null) {
            // The same handler subscribed twice is kept twice, and each removal drops only its
            // first occurrence.
            Disposer.register(parentDisposable, Disposable {
                lock.write {
                    handlers[topic]?.remove(handler)
                }
            })
        }
    }

    private fun <L : Any> createPublisher(topic: Topic<L>): InvocationHandler = object : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any {
            // The copy lets subscribe or disposal run during delivery without affecting this loop;
            // with no list for the topic, no handler is called.
            val localHandlers = lock.read { handlers[topic]?.toList() } ?: return Any()

            // Handles are cached per Method in the companion, so every bus instance shares them.
            val mh = getOrCreateMethodHandle(method, args)
            for (handler in localHandlers) {
                if (args.isNullOrEmpty()) {
                    mh.invoke(handler)
                } else {
                    mh.bindTo(handler).invokeExact(args)
                }
            }
            return Any()
        }
    }

    private fun getOrCreateMethodHandle(method: Method, eventMethodArguments: Array<Any?>?): MethodHandle {
        return methodHandles.computeIfAbsent(method) {
            val methodHandle = try {
                lookup.unreflect(it)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }
            // With arguments, the handle becomes a spreader taking them as one array, sized by the
            // arguments seen on the first call for that Method.
            if (eventMethodArguments == null) methodHandle else methodHandle.asSpreader(
                Array<Any>::class.java,
                eventMethodArguments.size
            )
        }
    }

    companion object {
        private val lookup = MethodHandles.lookup()
        private val methodHandles = ConcurrentHashMap<Method, MethodHandle>()
    }
}
