// Stand-in for the IntelliJ Platform: BaseState (state object with stored-property delegates and a modification count), written from the plug-in's call sites.
package com.intellij.openapi.components

import java.util.concurrent.atomic.AtomicLong
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Every write here raises the modification count, even of an equal value, where the platform
 * counts only writes that change the value.
 */
abstract class BaseState {
    private val modCount = AtomicLong()
    private val values = java.util.concurrent.ConcurrentHashMap<String, Any>()

    val modificationCount: Long
        get() = modCount.get()

    fun incrementModificationCount() {
        modCount.incrementAndGet()
    }

    private inner class Stored<T>(private val initial: () -> T) : ReadWriteProperty<BaseState, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: BaseState, property: KProperty<*>): T =
            values.getOrPut(property.name) { initial() as Any } as T

        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
            if (value == null) values.remove(property.name) else values[property.name] = value as Any
            incrementModificationCount()
        }
    }

    protected fun <T : Enum<*>> enum(defaultValue: T): ReadWriteProperty<BaseState, T> = Stored { defaultValue }

    protected fun stringSet(): ReadWriteProperty<BaseState, MutableSet<String>> = Stored { LinkedHashSet<String>() }

    protected fun <K : Any, V : Any> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = Stored { LinkedHashMap<K, V>() }

    override fun equals(other: Any?): Boolean =
        other is BaseState && other.javaClass == javaClass && other.values == values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = "${javaClass.simpleName}$values"
}
