// Stand-in for the IDE platform's FilePath: a path that may not exist on disk.
package com.intellij.openapi.vcs

class FilePath(val path: String) {
    override fun toString() = path
}
