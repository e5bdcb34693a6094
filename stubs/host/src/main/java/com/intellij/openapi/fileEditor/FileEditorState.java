// Stand-in for the IDE platform's FileEditorState: an editor's saved state.
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
}
