// Stand-in for the IDE platform's message bus: listeners subscribe to a topic through a connection, and a
// topic's publisher calls every subscribed listener.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

    override fun toString() = displayName
}

/**
 * Publishing reaches only the subscribers on this bus, since there are no parent or child buses
 * here, unlike the platform's buses, which by default also deliver a topic's messages to child
 * buses.
 */
class MessageBus {
    private val subscriptions = CopyOnWriteArrayList<Pair<MessageBusConnection, Pair<Topic<*>, Any>>>()

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    fun connect(parent: Disposable): MessageBusConnection =
        connect().also { Disposer.register(parent, it) }

    /** The connection ends when [scope] completes. */
    fun connect(scope: CoroutineScope): MessageBusConnection =
        connect().also { connection -> scope.coroutineContext.job.invokeOnCompletion { connection.disconnect() } }

    internal fun add(connection: MessageBusConnection, topic: Topic<*>, handler: Any) {
        subscriptions += connection to (topic to handler)
    }

    internal fun removeAll(connection: MessageBusConnection) {
        subscriptions.removeAll { it.first === connection }
    }

    /** A publisher that forwards each call to every listener subscribed to [topic] at call time. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val publisher = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                return@newProxyInstance when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "publisher of $topic"
                }
            }
            for ((_, subscription) in subscriptions) {
                if (subscription.first !== topic) continue
                try {
                    method.invoke(subscription.second, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        }
        return topic.listenerClass.cast(publisher)
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.add(this, topic, handler)

    fun disconnect() = bus.removeAll(this)

    override fun dispose() = disconnect()
}
