/*
 * Loads the service-loader implementations of a type and applies a callback to each, counting the
 * successes. Each logger is named after the type, so messages group by plugin kind.
 */
package com.welterex.neo.platform.facade.bootstrap

import mu.KotlinLogging
import java.util.ServiceLoader

/**
 * Discovers the [type] implementations through the service loader of [classLoader] and
 * invokes [run] for each one, logging failures and the number of implementations started.
 */
internal fun <T : Any> runDiscoveredPlugins(
    type: Class<T>,
    classLoader: ClassLoader,
    run: (T) -> Unit,
) {
    val logger = KotlinLogging.logger(type.name)
    var started = 0
    for (plugin in discoverPlugins(type, classLoader)) {
        // A failure in one plugin does not prevent the remaining plugins from starting
        runCatching {
            // started++ comes after run, so only plugins whose callback returned are counted:
            // three plugins with one throwing log "Started 2".
            run(plugin)
            started++
            logger.info { "Started ${plugin::class.java.name}" }
        }.onFailure { error ->
            logger.error(error) { "${plugin::class.java.name} failed to start" }
        }
    }
    logger.info { "Started $started ${type.simpleName} implementation(s)" }
}

/** Loads all [type] implementations registered for the service loader of [classLoader]. */
internal fun <T : Any> discoverPlugins(type: Class<T>, classLoader: ClassLoader): List<T> {
    KotlinLogging.logger(type.name).info { "Discovering ${type.simpleName} implementations" }
    // toList instantiates every provider before any callback runs, so run works over a complete
    // list.
    return ServiceLoader.load(type, classLoader).toList()
}
