/*
 * Watches each open chat session and turns its events into desktop notifications through the
 * notification port. Each chat gets one lazily started job that runs the session's event detector
 * until a terminal notification, plus a child coroutine that reports when the chat starts waiting
 * on user input. Both paths go through the synchronized deliver, which applies backend-disconnect
 * suppression, the current policy and the front-chat check before withdrawing, notifying and
 * touching the app icon. The concurrent maps tie each chat to its job and backend and are cleared
 * when that job completes.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.frontend.chat.application.port.NotificationPolicy
import com.welterex.neo.frontend.chat.application.port.NotificationPort
import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.plugin.engine.core.ChatId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging

/**
 * Application service reporting chat outcomes to the desktop.
 *
 * Per open chat one lazy job observes the session's state machine
 * ([ChatEventDetector]) and converts its events into outbound
 * [AgentNotification]s until a terminal one arrives.
 */
class ChatNotifier(
    private val scope: CoroutineScope,
    private val port: NotificationPort,
    private val projectName: String,
    private val chatTitle: (ChatId) -> String?,
    private val isChatInFront: (ChatId) -> Boolean,
    private val navigateTo: (ChatId) -> Unit,
    private val reportOffer: (ChatId) -> Unit,
    private val awaitingUser: (ManagedChatSession) -> Flow<Boolean> =
        { session -> session.awaitingUser },
    private val policy: () -> NotificationPolicy = {
        NotificationPolicy()
    },
) : BackendDisconnectListener {

    private val logger: KLogger = KotlinLogging.logger {}

    // Holds one running job per chat; entries leave only in the job's completion handler.
    private val jobs = ConcurrentHashMap<ChatId, Job>()
    private val watchedBackends = ConcurrentHashMap<ChatId, String>()
    // Chats that have been notified at least once, so each later delivery first withdraws the
    // earlier notification.
    private val notifiedChats = ConcurrentHashMap.newKeySet<ChatId>()
    private val suppressedChats = ConcurrentHashMap.newKeySet<ChatId>()

    fun observe(openSessions: StateFlow<List<ManagedChatSession>>) {
        // Every emission of the list calls watch on all of its sessions, so chats that are already
        // watched are turned away by the putIfAbsent in watch.
        scope.launch { openSessions.collect { it.forEach(::watch) } }
    }

    /**
     * Suppresses the session-ended notifications of every watched chat of the
     * disconnecting backend.
     */
    override fun onBackendDisconnecting(backendId: String) {
        // The suppression affects only SessionEnded and is cleared when the chat's job completes.
        watchedBackends.forEach { (chatId, chatBackendId) ->
            if (chatBackendId == backendId) suppressedChats.add(chatId)
        }
    }

    internal fun watch(managed: ManagedChatSession) {
        val chatId = managed.configuration.chatId
        watchedBackends[chatId] = managed.configuration.backendId
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Permission requests: an edge per waiting stretch. Runs beside the
            // state machine and is cancelled once the state machine is done.
            val permissions = launch { collectAwaitingUser(chatId, awaitingUser(managed)) }
            ChatEventDetector(managed.session)
                .notifications()
                .transformWhile { notification ->
                    emit(notification)
                    // The terminal notification is still emitted and delivered before collection
                    // stops.
                    !notification.terminal
                }
                .collect { notification -> deliver(notification) }
            // The outer job cannot complete while this child still collects, so the child is
            // cancelled here to let cleanup run.
            permissions.cancel()
        }
        // The losing job was created lazily and never started, so cancelling it runs no work. Its
        // completion handler is never registered, so it cannot remove the winner's entries.
        if (jobs.putIfAbsent(chatId, job) != null) {
            job.cancel()
            return
        }
        job.invokeOnCompletion {
            jobs.remove(chatId)
            watchedBackends.remove(chatId)
            suppressedChats.remove(chatId)
        }
        // The job starts only after cleanup is attached, so a job that ends quickly still clears
        // its entries.
        job.start()
    }

    /**
     * Folds the [awaitingUser] predicate into [AgentNotification.InputRequired]
     * edges per contiguous waiting stretch: one true-edge while the chat waits
     * on user input, never repeating while it keeps waiting.
     */
    private suspend fun collectAwaitingUser(chatId: ChatId, pending: Flow<Boolean>) {
        var waiting = false
        pending.collect { awaiting ->
            val edge = awaiting && !waiting
            // For the inputs false, true, true, false, true this delivers InputRequired twice, at
            // the second and fifth values.
            waiting = awaiting
            if (edge) deliver(AgentNotification.InputRequired(chatId))
        }
    }

    /**
     * Reports one notification. The policy and the front-chat check are evaluated
     * at delivery time and may suppress it.
     */
    @Synchronized
    internal fun deliver(notification: AgentNotification) {
        val chatId = notification.chatId
        if (notification is AgentNotification.SessionEnded && chatId in suppressedChats) return
        val currentPolicy = runCatching { policy() }
            .onFailure { error ->
                logger.warn(error) { "Reading the notification policy failed" }
                // This is a non-local return from deliver, so a failing policy drops the
                // notification.
                return
            }
            .getOrThrow()
        if (!currentPolicy.allows(notification)) return
        // If the front-chat check throws, the chat is treated as not in front and the notification
        // proceeds.
        if (isSuppressed(chatId)) return
        reportOffer(chatId)
        if (chatId in notifiedChats) {
            deliverBestEffort("withdrawing the previous notification of $chatId") {
                port.withdraw(chatId)
            }
        }
        // If the title lookup fails, the notification is still sent with a null title.
        val displayTitle = runCatching { chatTitle(chatId) }.getOrNull()
        deliverBestEffort("notifying about $chatId") {
            port.notify(notification, projectName, displayTitle) { navigateTo(chatId) }
        }
        notifiedChats.add(chatId)
        if (currentPolicy.requestAttention) {
            deliverBestEffort("requesting attention for $chatId") {
                port.bounceAppIcon()
            }
        }
        if (currentPolicy.markIcon) {
            deliverBestEffort("marking the icon for $chatId") {
                port.markAppIcon(notification.attentionWorthy)
            }
        }
    }

    private fun isSuppressed(chatId: ChatId): Boolean =
        runCatching { isChatInFront(chatId) }.getOrDefault(false)

}
