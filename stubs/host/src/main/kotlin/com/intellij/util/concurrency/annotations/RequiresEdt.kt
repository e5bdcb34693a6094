// Stand-in for the IDE platform's marker of code that runs on the UI thread.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.CONSTRUCTOR)
annotation class RequiresEdt
