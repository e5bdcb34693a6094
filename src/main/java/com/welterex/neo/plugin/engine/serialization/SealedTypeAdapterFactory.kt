/*
 * Gson serialises and parses sealed hierarchies as flat tagged JSON objects. create builds a
 * discriminator-to-leaf map once per sealed type and returns one adapter. On write, that adapter
 * asks TimeoutFailureMapper first, then the leaf's reflective delegate, and tags the result with
 * the leaf's simple name. On read, it parses a JsonElement tree, finds the leaf by that tag, and
 * returns the leaf's singleton if it has one. Otherwise it tries TimeoutFailureMapper and finally
 * rebuilds the leaf through its constructor. Schema problems surface as FailureException carrying
 * SerializationFailures.SchemaViolation.
 */
package com.welterex.neo.plugin.engine.serialization

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.SerializationFailures
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

/**
 * Serialises the full sealed family of any sealed type. It discriminates on the leaf class name and
 * round-trips by Gson reflection over each concrete leaf, so adding a variant needs no wiring.
 *
 * Each subtype is written as a flat JSON object carrying its properties plus a `type`
 * discriminator (its simple class name); reading reverses it, using the subtype's own `INSTANCE`
 * singleton for payloadless cases so that data objects decode to the canonical instance. A payloadless
 * subtype is written as the bare `{ "type": ... }` object. Each concrete subtype's property JSON is
 * decoded against the constructor parameter's own generic Java type.
 */
internal object SealedTypeAdapterFactory : TypeAdapterFactory {

    /** The JSON discriminator naming the concrete leaf type. */
    private const val TYPE_FIELD = "type"

    /** A Kotlin `object`'s singleton field, present only on payloadless leaves. */
    private const val INSTANCE_NAME = "INSTANCE"

    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val base = type.rawType
        // Returning null lets Gson try its other factories, so only sealed classes are claimed;
        // concrete leaves are not sealed and fall through to ordinary reflection.
        if (!base.isSealed) return null

        // Leaf types by discriminator, with nested sealed types expanded.
        val subtypesByName = leafSubtypesByName(base)
        // Both directions go through a JsonElement tree, so the discriminator can be added after
        // delegate serialisation and inspected before a leaf is chosen.
        val elementAdapter = gson.getAdapter(JsonElement::class.java)

        // The adapter is typed on Any? and cast to TypeAdapter<T>; on read it returns only null, a
        // leaf singleton or a constructed leaf of base.
        @Suppress("UNCHECKED_CAST")
        return object : TypeAdapter<Any?>() {

            override fun write(out: JsonWriter, value: Any?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                // The runtime class's simple name becomes the discriminator, which must match a
                // key built by leafSubtypesByName for the value to read back.
                val leaf = value::class.java
                // Timeout failures are encoded explicitly; everything else goes through Gson reflection.
                val serialized = TimeoutFailureMapper.encode(value)
                    ?: (gson.getDelegateAdapter(this@SealedTypeAdapterFactory, TypeToken.get(leaf)) as TypeAdapter<Any>)
                        .toJsonTree(value).asJsonObject
                // Added after the properties, so a leaf property also named type is replaced by
                // the discriminator.
                serialized.addProperty(TYPE_FIELD, leaf.simpleName)
                elementAdapter.write(out, serialized)
            }

            override fun read(reader: JsonReader): Any? {
                // A JSON null decodes to Kotlin null before any tree parsing.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return null
                }
                // asJsonObject throws IllegalStateException when the input is an array or
                // primitive rather than an object.
                val obj = elementAdapter.read(reader).asJsonObject
                val discriminator = obj[TYPE_FIELD]
                // An absent key and an explicit JSON null are rejected alike.
                if (discriminator == null || discriminator.isJsonNull) {
                    throw decodeFailure("Missing ${TYPE_FIELD} discriminator for ${base.simpleName}")
                }
                val name = discriminator.asString
                // For example {"type":"TimedOut","budget":"PT30S","detail":"x"} selects the leaf
                // whose simple name is TimedOut; names outside the map fail.
                val leaf = subtypesByName[name] ?: throw decodeFailure("Unknown ${base.simpleName} type: $name")

                // A payloadless leaf decodes to its `object` singleton when it has a non-null one, keeping
                // data objects identity-equal to the instances emitters use; otherwise it is decoded from
                // its properties.
                leaf.declaredFields
                    .firstOrNull { it.name == INSTANCE_NAME && Modifier.isStatic(it.modifiers) }
                    ?.get(null)
                    ?.let { return it }

                // The mapper handles its two timeout leaves; every other leaf goes through
                // reflective construction.
                return TimeoutFailureMapper.decode(leaf, obj) ?: construct(leaf, obj, gson)
            }
        } as TypeAdapter<T>
    }

    /** A concrete (non-sealed) subtype can only be reached by name once nested sealed types expand. */
    private fun leafSubtypesByName(base: Class<*>): Map<String, Class<*>> {
        // Leaves stay in their permitted order.
        val leaves = LinkedHashMap<String, Class<*>>()
        // Breadth-first expansion: if base permits A and sealed B, and B permits C and D, the map
        // holds A, C, D in that order.
        val pending = ArrayDeque(base.permittedSubclasses.toList())
        while (pending.isNotEmpty()) {
            val subtype = pending.removeFirst()
            if (subtype.isSealed) {
                pending.addAll(subtype.permittedSubclasses)
            } else {
                // Only simple names are written, so two leaves sharing one under different sealed
                // parents collide; this fails while the adapter is created, before any data is
                // read.
                val previous = leaves.put(subtype.simpleName, subtype)
                if (previous != null) {
                    throw decodeFailure(
                        "Duplicate ${TYPE_FIELD} discriminator '${subtype.simpleName}' in " +
                            "${base.simpleName}: ${previous.name} and ${subtype.name}",
                    )
                }
            }
        }
        return leaves
    }

    /**
     * Rebuilds a concrete leaf by calling its single constructor with values read from [obj]. Each
     * property is decoded against its constructor parameter's own [java.lang.reflect.Type], so a
     * parameterised property such as `List<Duration>` keeps its element type. Invoking the constructor
     * still enforces the leaf's `init` invariants.
     */
    private fun construct(leaf: Class<*>, obj: JsonObject, gson: Gson): Any {
        // Only non-synthetic constructors count, and exactly one must remain.
        val constructor = leaf.declaredConstructors.singleOrNull { !it.isSynthetic }
            ?: throw decodeFailure("Cannot decode ${leaf.simpleName}: expected a single constructor")
        // Synthetic and static fields are not constructor properties.
        val properties = leaf.declaredFields.filter { !it.isSynthetic && !Modifier.isStatic(it.modifiers) }
        // Fields and parameters are paired by position, so a count mismatch is rejected before any
        // constructor call.
        val parameters = constructor.parameters
        if (parameters.size != properties.size) {
            throw decodeFailure("Cannot decode ${leaf.simpleName}: constructor does not match its properties")
        }
        // Needed so private or internal constructors can be invoked reflectively.
        constructor.isAccessible = true
        val arguments = properties.mapIndexed { index, property ->
            val element = obj[property.name]
            // A missing or null property passes null; a non-nullable Kotlin parameter then throws
            // NullPointerException inside the constructor, which is mapped below.
            if (element == null || element.isJsonNull) {
                null
            } else {
                try {
                    // parameterizedType keeps generic arguments, so a List<Duration> parameter
                    // decodes its elements as Duration.
                    gson.fromJson<Any>(element, parameters[index].parameterizedType)
                } catch (decodeFailure: JsonParseException) {
                    // A FailureException raised by a nested adapter and wrapped by Gson is
                    // rethrown unwrapped; other parse errors propagate as they are.
                    throw decodeFailure.cause as? FailureException ?: decodeFailure
                }
            }
        }
        // Exceptions thrown by the constructor body arrive wrapped in InvocationTargetException.
        return try {
            constructor.newInstance(*arguments.toTypedArray())
        } catch (invocation: InvocationTargetException) {
            val cause = invocation.cause
            // require() failures in init and Kotlin's parameter null checks both mean the stored
            // data breaks the leaf's schema.
            if (cause is IllegalArgumentException || cause is NullPointerException) {
                // A persisted value that breaks a leaf `init`/required-property invariant means stored
                // bytes do not match the schema.
                throw FailureException(SerializationFailures.SchemaViolation((cause as RuntimeException).message.orEmpty()), cause)
            }
            // Any other constructor failure propagates unchanged.
            throw invocation
        } catch (invariant: IllegalArgumentException) {
            throw FailureException(
                SerializationFailures.SchemaViolation(invariant.message.orEmpty()),
                invariant,
            )
        }
    }

    private fun decodeFailure(detail: String): FailureException =
        FailureException(SerializationFailures.SchemaViolation(detail))
}
