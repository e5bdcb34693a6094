/*
 * Lets a lifetime be ended on demand. The lifetime is a Disposable owner plus a coroutine scope.
 * Scope, termination callbacks and children all come from an IntellijLifetime built over that same
 * pair. terminate cancels the scope first and then disposes the owner.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.TerminableLifetime
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job

/** A lifetime that can be ended explicitly: terminating cancels its scope and disposes [owner]. */
class TerminableIntellijLifetime(
    internal val owner: Disposable,
    scope: CoroutineScope,
) : TerminableLifetime, Lifetime {

  /**
   * The SupervisorJob is a child of the parent scope's job, so cancelling the parent also ends
   * this scope. A failing child coroutine does not cancel its siblings.
   */
  constructor(parentScope: CoroutineScope, debugName: String) : this(
      Disposer.newDisposable(debugName),
      CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job)),
  )

  private val delegate = IntellijLifetime(scope, owner)

  override val scope: CoroutineScope get() = delegate.scope

  val isTerminated: Boolean get() = !scope.isActive

  override fun terminate() {
    scope.cancel()
    Disposer.dispose(owner)
  }

  override fun onTerminate(action: () -> Unit) = delegate.onTerminate(action)
  override fun child(debugName: String): TerminableLifetime = delegate.child(debugName)
}
