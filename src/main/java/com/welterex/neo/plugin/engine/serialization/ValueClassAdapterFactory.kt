/*
 * Lets Gson treat any Kotlin inline class as its underlying value. create detects the class by its
 * unbox-impl method, looks up the matching box-impl, and wraps Gson's own adapter for the unboxed
 * type. Writing unboxes and then delegates, and reading delegates and then boxes, so a value class
 * over a String appears in JSON as a bare string such as "abc".
 */
package com.welterex.neo.plugin.engine.serialization

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * This [TypeAdapterFactory] uses the Kotlin-compiler-generated `unbox-impl`/`box-impl` methods of inline
 * classes to make sure the inline value serializes in the same way as its underlying type, and
 * deserializes in the same way as the inline class.
 */
internal object ValueClassAdapterFactory : TypeAdapterFactory {

    private const val UNBOX_NAME = "unbox-impl"
    private const val BOX_NAME = "box-impl"
    override fun <T : Any> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val clazz = type.rawType as Class<T>
        // Returning null for classes without unbox-impl lets Gson fall through to its other
        // factories.
        val unbox = clazz.declaredMethods.firstOrNull { it.name == UNBOX_NAME } ?: return null
        val box = clazz.getDeclaredMethod(BOX_NAME, unbox.returnType)
        unbox.isAccessible = true
        box.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val underlying = gson.getAdapter(unbox.returnType) as TypeAdapter<Any?>
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) out.nullValue()
                else underlying.write(out, unbox.invoke(value))
            }
            @Suppress("UNCHECKED_CAST")
            override fun read(reader: JsonReader): T? {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull(); return null
                }
                // box-impl is invoked with a null receiver, as a static method.
                return box.invoke(null, underlying.read(reader)) as T
            }
        }
    }
}
