/*
 * Wraps the ready context as the plain ApplicationContext given to start hooks, forwarding publish
 * and each property to it.
 */
package com.welterex.neo.platform.facade.bootstrap

import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.ApplicationUi
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import com.welterex.neo.platform.facade.workspace.Lifetime

/**
 * The context handed to plugins while they start. Publishing and the context properties
 * are forwarded to the [ReadyApplicationContext].
 */
internal class PublishOnlyApplicationContext(
    private val published: ReadyApplicationContext,
) : ApplicationContext {
    /**
     * Start hooks publish straight into the ready context, so what they publish is visible to
     * every plugin at the ready phase.
     */
    override fun <T : Any> publish(type: Class<T>, instance: T) {
        published.publish(type, instance)
    }

    /**
     * These getters read through on every access instead of copying values at construction, so
     * they always reflect the wrapped context.
     */
    override val lifetime: Lifetime get() = published.lifetime
    override val facade: PlatformFacade get() = published.facade
    override val ui: ApplicationUi get() = published.ui
}
