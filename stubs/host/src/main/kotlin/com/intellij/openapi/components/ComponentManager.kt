// Stand-in for the IDE platform's component manager (the application and each project): it creates each
// registered or @Service-annotated service on first request, handing its constructor the project and/or a
// coroutine scope, and disposes the services with itself.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class ComponentManager(name: String) : Disposable {
    val messageBus: MessageBus = MessageBus()
    private val services = ConcurrentHashMap<Class<*>, Any>()
    private val implementations = ConcurrentHashMap<Class<*>, Class<*>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val serviceParent = Disposer.newDisposable("$name services")

    @Volatile
    var isDisposed: Boolean = false
        private set

    /** A condition that holds once this manager is disposed (an expiry for queued UI work). */
    val disposed: Condition<Any?> = Condition { isDisposed }

    /** Registers [implementation] as the service for [type] (a `<applicationService>` or `<projectService>`). */
    fun registerService(type: Class<*>, implementation: Class<*>) {
        implementations[type] = implementation
    }

    fun <T : Any> getService(type: Class<T>): T? {
        if (isDisposed) return null
        val implementation = implementations[type] ?: type.takeIf { it.isAnnotationPresent(Service::class.java) } ?: return null
        services[type]?.let { return type.cast(it) }
        // A lock rather than computeIfAbsent: a service's constructor may ask for another service.
        synchronized(services) {
            return type.cast(services[type] ?: create(implementation).also { services[type] = it })
        }
    }

    private fun create(implementation: Class<*>): Any {
        val constructor = implementation.declaredConstructors.filterNot { it.isSynthetic }.maxBy { it.parameterCount }
        constructor.isAccessible = true
        val arguments = constructor.parameterTypes.map { parameter ->
            when {
                parameter == CoroutineScope::class.java -> CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[kotlinx.coroutines.Job]))
                parameter.isInstance(this) -> this
                else -> error("Service ${implementation.name} takes an unsupported ${parameter.name}")
            }
        }
        val service = constructor.newInstance(*arguments.toTypedArray())
        if (service is Disposable) Disposer.register(serviceParent, service)
        return service
    }

    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        scope.cancel()
        Disposer.dispose(serviceParent)
        services.clear()
    }
}

inline fun <reified T : Any> ComponentManager.service(): T =
    getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().service()

fun serviceNotFoundError(manager: ComponentManager, type: Class<*>): RuntimeException =
    RuntimeException("Cannot find service ${type.name} in $manager")

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
    enum class Level { APP, PROJECT }
}
