// Stand-in for the IDE platform's indexing ("dumb") mode: the host indexes nothing in the background, so a
// project is never dumb.
package com.intellij.openapi.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Marks actions and extensions that work while indexing. */
interface DumbAware

class IndexNotReadyException : RuntimeException("Index is not ready")

interface DumbModeState {
    val isDumb: Boolean
}

@Service(Service.Level.PROJECT)
class DumbService {
    private val mutableState = MutableStateFlow<DumbModeState>(object : DumbModeState {
        override val isDumb = false
    })

    val state: StateFlow<DumbModeState> get() = mutableState

    val isDumb: Boolean get() = state.value.isDumb

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DumbService = project.service()
    }
}
