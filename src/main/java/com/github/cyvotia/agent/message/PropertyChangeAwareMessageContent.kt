/*
 * Holds named property changes as (old, new) pairs and hands them to per-property listener groups
 * on the EDT. A change first goes into eventQueue, and the queue is drained for that name only
 * once a listener exists, so changes made before any listener registers are kept and delivered
 * when the first listener is added through the reified overload. Listeners are stored one
 * CompositeListener per property name, checked against the property's reflected type at
 * registration, and property delegates built with delegateObservable feed changes in through
 * firePropertyChange.
 */
package com.github.cyvotia.agent.message

import com.intellij.openapi.application.runInEdt
import com.intellij.util.containers.ContainerUtil
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.typeOf

sealed class PropertyChangeAwareMessageContent :
    MessageContent {

    /**
     * One CompositeListener per property name; entries are created on first registration and never
     * removed, only emptied.
     */
    private val listeners = mutableMapOf<String, CompositeListener<*>>()

    /**
     * Guarded by synchronizing on itself; holds at most one pending pair per property name until a
     * listener for that name drains it.
     */
    protected val eventQueue: MutableMap<String, Pair<Any, Any>> = mutableMapOf()

    // Helpers for firing events; listeners are invoked on the EDT
    protected fun <T : Any> firePropertyChange(name: String, oldValue: T, newValue: T) {
        enqueueEvent(name, oldValue, newValue)
        processEventQueue<T>(name)
    }

    /**
     * Merges repeated changes: if 1 becomes 2 and then 3 before delivery, the queued pair goes
     * from (1, 2) to (1, 3), keeping the earliest old value and the latest new value.
     */
    protected fun <T : Any> enqueueEvent(name: String, oldValue: T, newValue: T) {
        synchronized(eventQueue) {
            if (name !in eventQueue) {
                eventQueue[name] = Pair(oldValue, newValue)
            } else {
                val oldAndNew = eventQueue[name]!!
                eventQueue[name] = Pair(oldAndNew.first, newValue)
            }
        }
    }


    /**
     * Does nothing when no listener is registered for the name, so the pending pair stays queued;
     * otherwise removes it under the lock and schedules the group call with runInEdt.
     */
    protected fun <T : Any> processEventQueue(name: String) {
        listeners[name]?.castTo<T>()?.let { listener ->
            synchronized(eventQueue) {
                eventQueue.remove(name)?.let { (oldValue, newValue) ->
                    @Suppress("UNCHECKED_CAST")
                    runInEdt {
                        listener(oldValue as T, newValue as T)
                    }
                }
            }
        }
    }

    protected inline fun <reified T : Any> addPropertyChangeListener(
        propName: String,
        noinline listener: (T, T) -> Unit
    ) {
        // Use the more detailed method but fill in details automatically
        addPropertyChangeListener(propName, typeOf<T>(), listener)
        // Draining right after registration delivers any change queued while the property had no
        // listener.
        processEventQueue<T>(propName)
    }

    protected fun <T : Any> addPropertyChangeListener(
        propName: String,
        propType: KType,
        listener: (T, T) -> Unit
    ) {
        // Throws IllegalArgumentException before anything is stored, so a bad name or type leaves
        // the listener map unchanged.
        ensurePropertyValid(propName, propType)

        if (listeners.containsKey(propName)) {
            listeners[propName]?.castTo<T>()?.add(listener)
        } else {
            listeners[propName] = CompositeListener(listener)
        }
    }

    protected fun <T : Any> removePropertyChangeListener(
        propName: String,
        listener: (T, T) -> Unit
    ) {
        // Removal uses list equality, so the same function instance that was registered must be
        // passed.
        listeners[propName]?.castTo<T>()?.remove(listener)
    }

    // Helper to ensure property exists and has correct type
    private fun ensurePropertyValid(propName: String, propType: KType) {
        val property = this::class.memberProperties
            .find { it.name == propName }
            ?: throw IllegalArgumentException("Property $propName not found in ${this::class.simpleName}")

        // Exact KType match, so a nullable or differently parameterised T is rejected even when
        // the property's class matches.
        if (property.returnType != propType) {
            throw IllegalArgumentException("Property $propName has type ${property.returnType} but expected $propType")
        }
    }

    /**
     * A function that forwards each call to every listener in a copy-on-write list, so the
     * iteration in invoke walks a snapshot even if listeners are added or removed meanwhile.
     */
    private class CompositeListener<T>(
        private val listeners: MutableList<(T, T) -> Unit> = ContainerUtil.createLockFreeCopyOnWriteList()
    ) : ((T, T) -> Unit) {
        constructor(vararg listeners: (T, T) -> Unit) : this(ContainerUtil.createLockFreeCopyOnWriteList<(T, T) -> Unit>().apply { addAll(listeners) })

        override fun invoke(oldValue: T, newValue: T) {
            listeners.forEach { it(oldValue, newValue) }
        }

        fun add(listener: (T, T) -> Unit) {
            listeners.add(listener)
        }

        fun remove(listener: (T, T) -> Unit) {
            listeners.remove(listener)
        }
    }

    // Helper extension function to handle type casting
    @Suppress("UNCHECKED_CAST")
    private fun <T> CompositeListener<*>.castTo(): CompositeListener<T>? =
        this as CompositeListener<T>

    companion object {

        // Helper for property delegates to fire events
        fun <T : Any> PropertyChangeAwareMessageContent.delegateObservable(initialValue: T): ReadWriteProperty<Any, T> =
            Delegates.observable(initialValue) { prop, old, new ->
                if (old !== new) {
                    // Fires only when old and new are different instances (identity, not equals),
                    // so assigning the same object again raises no event.
                    firePropertyChange(prop.name, old, new)
                }
            }
    }
}
