/*
 * Wraps FileEditorManager open requests so that call sites state focus explicitly: the two
 * unfocused variants pass a request with focus off, while the focused one starts from the
 * descriptor's own request settings and forces focus on.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.FileEditorOpenRequest
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile

/** Opens in the background; the caller decides what, if anything, takes focus. */
fun FileEditorManager.openFileUnfocused(file: VirtualFile) {
    requestOpenFile(file, FileEditorOpenRequest.withFocus(false))
}

/**
 * Text-editor variant that takes a descriptor instead of a bare file; focus stays off.
 */
fun FileEditorManager.openTextEditorUnfocused(descriptor: OpenFileDescriptor) {
    requestOpenTextEditor(descriptor, FileEditorOpenRequest.withFocus(false))
}

/** Opens and hands focus over. */
fun FileEditorManager.openEditorFocused(
    descriptor: FileEditorNavigatable,
) {
    requestOpenEditor(
        descriptor,
        FileEditorOpenRequest.fromDescriptor(descriptor).withRequestFocus(true),
    )
}
