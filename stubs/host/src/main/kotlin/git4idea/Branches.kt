// Stand-ins for the git4idea plug-in's branch and worktree values.
package git4idea

import com.intellij.openapi.vcs.FilePath

open class GitLocalBranch(val name: String) {
    override fun toString() = name
}

class GitStandardLocalBranch(name: String) : GitLocalBranch(name)

class GitWorkingTree(val path: FilePath, val currentBranch: GitStandardLocalBranch?)
