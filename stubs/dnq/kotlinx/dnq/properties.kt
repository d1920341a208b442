// Replacement for Xodus-DNQ: simple property delegates, written from the plug-in's call sites; each is a Xodus entity property named after the Kotlin property.
package kotlinx.dnq

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A string property that should always be set. Unset it reads as "". With [trimmed] values are
 * stored trimmed. [unique] is accepted but not checked.
 */
fun xdRequiredStringProp(unique: Boolean = false, trimmed: Boolean = false): ReadWriteProperty<XdEntity, String> =
    object : ReadWriteProperty<XdEntity, String> {
        override fun getValue(thisRef: XdEntity, property: KProperty<*>): String =
            thisRef.entity.getProperty(property.name) as? String ?: ""

        override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: String) {
            thisRef.entity.setProperty(property.name, if (trimmed) value.trim() else value)
        }
    }

/** An optional string property; null deletes it. With [trimmed] values are stored trimmed. */
fun xdStringProp(trimmed: Boolean = false): ReadWriteProperty<XdEntity, String?> =
    object : ReadWriteProperty<XdEntity, String?> {
        override fun getValue(thisRef: XdEntity, property: KProperty<*>): String? =
            thisRef.entity.getProperty(property.name) as? String

        override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: String?) {
            if (value == null) thisRef.entity.deleteProperty(property.name)
            else thisRef.entity.setProperty(property.name, if (trimmed) value.trim() else value)
        }
    }

/** A long property that should always be set; unset it reads as 0. */
fun xdRequiredLongProp(): ReadWriteProperty<XdEntity, Long> =
    object : ReadWriteProperty<XdEntity, Long> {
        override fun getValue(thisRef: XdEntity, property: KProperty<*>): Long =
            (thisRef.entity.getProperty(property.name) as? Number)?.toLong() ?: 0L

        override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: Long) {
            thisRef.entity.setProperty(property.name, value)
        }
    }

/** An optional long property; null deletes it. */
fun xdNullableLongProp(): ReadWriteProperty<XdEntity, Long?> =
    object : ReadWriteProperty<XdEntity, Long?> {
        override fun getValue(thisRef: XdEntity, property: KProperty<*>): Long? =
            (thisRef.entity.getProperty(property.name) as? Number)?.toLong()

        override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: Long?) {
            if (value == null) thisRef.entity.deleteProperty(property.name)
            else thisRef.entity.setProperty(property.name, value)
        }
    }

/** An int property that should always be set; unset it reads as 0. */
fun xdRequiredIntProp(): ReadWriteProperty<XdEntity, Int> =
    object : ReadWriteProperty<XdEntity, Int> {
        override fun getValue(thisRef: XdEntity, property: KProperty<*>): Int =
            (thisRef.entity.getProperty(property.name) as? Number)?.toInt() ?: 0

        override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: Int) {
            thisRef.entity.setProperty(property.name, value)
        }
    }
