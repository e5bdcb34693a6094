/*
 * Wraps a model's string identifier in a distinct, usually unboxed type.
 */
package com.welterex.neo.plugin.engine.api.model

@JvmInline
value class ModelId(val value: String)
