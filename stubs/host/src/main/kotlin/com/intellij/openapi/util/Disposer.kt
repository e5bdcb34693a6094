// Stand-in for the IDE platform's Disposer: a tree of disposables; disposing a parent disposes its children first
// (last registered first), and each object at most once.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    fun newDisposable(debugName: String = "newDisposable"): Disposable = object : Disposable {
        override fun dispose() = Unit
        override fun toString() = debugName
    }

    fun register(parent: Disposable, child: Disposable) {
        check(tryRegister(parent, child)) { "Parent $parent is already disposed" }
    }

    /** False when [parent] is already disposed; then nothing is registered. */
    fun tryRegister(parent: Disposable, child: Disposable): Boolean = synchronized(this) {
        if (parent in disposed) return false
        children.getOrPut(parent) { mutableListOf() }.add(child)
        true
    }

    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    fun dispose(disposable: Disposable) {
        val owned = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.values.forEach { it.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        owned.asReversed().forEach(::dispose)
        disposable.dispose()
    }
}
