// Stand-ins for the IDE platform's small function types Computable and Condition.
package com.intellij.openapi.util

fun interface Computable<T> {
    fun compute(): T
}

fun interface Condition<T> {
    fun value(t: T): Boolean
}
