// Stand-in for the IDE platform's Disposable: something that frees its resources once.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
