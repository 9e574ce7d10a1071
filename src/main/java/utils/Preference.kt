/*
 * Lets a class declare a Boolean property with `by Preference(name, default)`, so that each read
 * and each write goes straight to MMKVUtil under that key and the delegate itself caches nothing.
 */
package utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Boolean property kept in MMKV under name.
 */
class Preference(private val name: String, private val default: Boolean) : ReadWriteProperty<Any?, Boolean> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = MMKVUtil.getBoolean(name, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) = MMKVUtil.saveBoolean(name, value)
}
