/*
 * Lists the actions the chat workspace presentation layer can request, from clipboard, image, link
 * and file opening to diff display, settings forms and chat dump saving. Actions without a payload
 * are data objects, and the rest are data classes that hold only the values a handler needs and
 * compare by value.
 */
package com.welterex.neo.frontend.chat.presentation.effect

import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.frontend.chat.domain.model.diffsession.FileComparison
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.LinePosition

/**
 * Because the interface is sealed, every case is known at compile time, so an exhaustive when over
 * it stops compiling until a new case is handled.
 */
sealed interface WorkspaceEffect {
  /** Disclose the place in the OS file manager. */
  data object RevealPlace : WorkspaceEffect
  /** Bring the device-setup surface forward. */
  data object OpenBackendConfig : WorkspaceEffect

  data object OpenAgents : WorkspaceEffect

  /**
   * The backend id is stored as given, with no check here, so an empty or unknown id passes
   * through unchanged.
   */
  data class SetUpAgent(val backendId: String) : WorkspaceEffect

  data object OpenSettings : WorkspaceEffect

  data class ShowForm(val form: SettingsForm) : WorkspaceEffect

  data object ExportDebugInfo : WorkspaceEffect

  /**
   * As a data object it prints its own name in toString, and every emission of it compares equal.
   */
  data object ReplayJournal : WorkspaceEffect
  /** Put [text] on the system clipboard. */
  data class CopyToClipboard(val text: String) : WorkspaceEffect
  /** Copy an image to the system clipboard. */
  data class CopyImage(val source: ImageSource) : WorkspaceEffect
  /** Open an image in the system viewer / handler. */
  data class OpenImage(val source: ImageSource) : WorkspaceEffect
  /** Save an image to disk. */
  data class SaveImage(val source: ImageSource) : WorkspaceEffect
  /** Open an external link in the system browser. */
  data class OpenLink(val url: String) : WorkspaceEffect
  /** A file touched by a tool row's args — show its content inside the place. */
  data class OpenToolPath(val target: PathTarget) : WorkspaceEffect

  /** Open an agent reference (absolute path or Place-relative) in the place. */
  data class OpenPath(
    val path: String,
    val position: LinePosition? = null,
  ) : WorkspaceEffect

  /** Open a diff batch in the diff tab — one [FileComparison] per changed file. */
  data class ShowDiff(val comparisons: List<FileComparison>) : WorkspaceEffect

  /** A shareable chat dump is ready. */
  data class ChatDumpReady(val dump: String) : WorkspaceEffect

  /** The user chose a save location for the chat dump. */
  data class SaveChatDump(val dump: String) : WorkspaceEffect
}
