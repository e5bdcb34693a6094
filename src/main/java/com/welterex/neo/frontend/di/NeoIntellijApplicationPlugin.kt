/*
 * Hooks Neo into the application lifecycle in two phases. At start it publishes the
 * AgentStartupInstall and AgentUpdateOffer objects, each under its own class as key. Once the
 * application is ready it fetches the chat preference and UI language stores and builds one
 * settings page from two settings.
 */
package com.welterex.neo.frontend.di

import com.welterex.neo.frontend.agent.domain.model.AgentStartupInstall
import com.welterex.neo.frontend.agent.domain.model.AgentUpdateOffer
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.application.preference.braveByDefaultSetting
import com.welterex.neo.frontend.chat.application.preference.chatPlaceSetting
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.application.ReadyApplicationContext

/** Application-scoped lifecycle seam that publishes the agent startup work and registers the settings page. */
internal class NeoIntellijApplicationPlugin : ApplicationPlugin {
    override fun onStartApplication(ctx: ApplicationContext) {
        // The published value is that same object, so every consumer that looks it up by this
        // class gets one shared instance.
        ctx.publish(AgentStartupInstall::class.java, AgentStartupInstall)
        ctx.publish(AgentUpdateOffer::class.java, AgentUpdateOffer)
    }

    override fun onApplicationReady(ctx: ReadyApplicationContext) {
        // Both settings receive these same two store instances, so they edit one set of
        // preferences and show their labels in one language.
        val preferences = ctx.services.get(ChatPreferenceStore::class.java)
        val languages = ctx.services.get(UiLanguageStore::class.java)
        ctx.ui.settingsPage(
            listOf(
                braveByDefaultSetting(preferences, languages),
                chatPlaceSetting(preferences, languages),
            ),
        )
    }
}
