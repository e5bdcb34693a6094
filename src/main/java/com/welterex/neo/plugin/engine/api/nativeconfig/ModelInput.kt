package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * One model a provider offers, with what the config knows about it beyond its id: whether it
 * takes images, its context window and output cap, and a reasoning hint.
 */
data class ModelInput(
    val id: String,
    /** Whether this model accepts image input; null = unspecified. */
    val image: Boolean? = null,
    /** The model's context window in tokens, if declared. */
    val contextWindow: Int? = null,
    /** The model's max output tokens, if declared. */
    val maxTokens: Int? = null,
    /** Declared reasoning hint, if any. */
    val reasoning: String? = null,
)
