/*
 * Adapts the Disposer tree and a coroutine scope to the Lifetime contract. Termination callbacks
 * become disposables registered under parent. Each child gets its own disposable and a job nested
 * under this scope's job.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.TerminableLifetime
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.plus

/**
 * The Disposer-backed [Lifetime], with a coroutine scope.
 *
 * [child] creates an owned child with its own job and disposable; its scope is cancelled by an
 * [onTerminate] registration. If registration against the parent fails because the parent is
 * already disposed, the child is terminated immediately rather than outliving the parent.
 */
class IntellijLifetime internal constructor(
    override val scope: CoroutineScope,
    private val parent: Disposable,
) : Lifetime {

    override fun onTerminate(action: () -> Unit) {
        // tryRegister returns false if the parent is already disposed; run now instead.
        if (!Disposer.tryRegister(parent) { action() }) action()
    }

    override fun child(debugName: String): TerminableLifetime {
        // The new Job is a child of this scope's job, so cancelling this scope also cancels the
        // child scope, while cancelling the child leaves this scope running.
        val childScope = scope + Job(scope.coroutineContext.job)
        val child = TerminableIntellijLifetime(Disposer.newDisposable(debugName), childScope)
        child.onTerminate { childScope.cancel() }
        if (!Disposer.tryRegister(parent, child.owner)) child.terminate()
        return child
    }
}
