/*
 * Gathers candidate paths that a chat message can mention, drawing on the workspace facade and the
 * local file system. Every path is normalized before it is compared or emitted, so spellings with
 * redundant segments collapse into one entry. Directory reads swallow IOException and fall back to
 * an empty list or false, so a missing or unreadable location yields no candidates instead of an
 * error. The search flow is cold: each collection reads the focused and opened files again and
 * starts with a new seen set.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.application.port.MentionAnchor
import com.welterex.neo.frontend.chat.application.port.MentionCandidate
import com.welterex.neo.frontend.chat.application.port.MentionCandidateKind
import com.welterex.neo.frontend.chat.application.port.MentionCandidates
import com.welterex.neo.frontend.chat.application.port.MentionOrigin
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import java.io.IOException
import java.nio.file.Files
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * [MentionCandidates] 的门面实现：组合 [WorkspaceFacade] 的四个来源并按序 emit——焦点 → 已开标签 →
 * 焦点所在目录 → 工作区扫描，同一路径以首个出现的来源为准（Set 去重）。[searchReady] 为门面就绪流去重后的结果。
 */
internal class FacadeMentionCandidates(
    private val workspace: WorkspaceFacade,
) : MentionCandidates {
    /**
     * Consecutive equal values are dropped, so an upstream sequence true, true, false reaches
     * collectors as true, false.
     */
    override val searchReady: Flow<Boolean> =
        workspace.searchReady.distinctUntilChanged()

    /**
     * 焦点文件：对门面返回的焦点路径做 normalize。
     *
     * @return 焦点文件 normalize 后的路径；无焦点 → null。
     */
    override fun focusedFile(): Path? = workspace.focusedFile()?.normalize()

    /**
     * The order is fixed: project first, then thisDir only when the focused file has a parent,
     * then one anchor per file system root.
     */
    override fun anchors(): List<MentionAnchor> {
        val project = workspace.workingDirectory.normalize()
        val anchors = mutableListOf(MentionAnchor("project", project))
        workspace.focusedFile()?.normalize()?.parent?.let { dir ->
            anchors += MentionAnchor("thisDir", dir)
        }
        for (root in FileSystems.getDefault().rootDirectories) {
            anchors += MentionAnchor(anchorKeywordForRoot(root), root.normalize())
        }
        return anchors
    }

    override fun listChildren(directory: Path): List<MentionCandidate> =
        listDir(directory.normalize()).map { path ->
            val kind = kindOf(path)
            // The access flag is computed for each child, so listing a directory costs one extra
            // file system check per entry.
            MentionCandidate(path, kind, isMentionableOnly = isMentionableOnly(path, kind))
        }

    /**
     * On Unix the root "/" trims to an empty string and becomes "system", while on Windows "C:\"
     * becomes "C:".
     */
    private fun anchorKeywordForRoot(root: Path): String =
        root.toString().trimEnd('/', '\\').ifEmpty { "system" }

    private fun listDir(dir: Path): List<Path> {
        // A missing path or a regular file returns an empty list without opening anything.
        if (!Files.isDirectory(dir)) {
            return emptyList()
        }
        return try {
            // The use block closes the stream and its OS handle even if mapping throws, and
            // entries keep the order the file system returns.
            Files.list(dir).use { stream -> stream.map(Path::normalize).toList() }
        } catch (_: IOException) {
            emptyList()
        }
    }

    /**
     * 枚举候选并推送：先 emit 焦点 / 已开 / 焦点所在目录及其子项，再由 [WorkspaceFacade.search] 的扫描结果补齐，
     * 各阶段共用同一个 seen 集合去重。文件名按不区分大小写的子串匹配 [query]。
     *
     * @param query 查询字符串。
     * @return 候选流。
     */
    override fun search(query: String): Flow<MentionCandidate> = flow {
        val focused = workspace.focusedFile()?.normalize()
        // add returns false for a path that is already present, so a path found by an earlier
        // stage is skipped later; for example, a focused file that is also open appears only once,
        // as FOCUSED.
        val seen = LinkedHashSet<Path>()

        // 焦点最前置。
        if (focused != null && matches(focused.fileName.toString(), query) && seen.add(focused)) {
            emit(MentionCandidate(focused, kindOf(focused), MentionOrigin.FOCUSED))
        }
        // 已开次之。
        workspace.openedFiles().forEach { opened ->
            val path = opened.normalize()
            if (matches(path.fileName.toString(), query) && seen.add(path)) {
                emit(MentionCandidate(path, kindOf(path), MentionOrigin.OPENED))
            }
        }
        // 焦点所在目录本身及其子项。
        focused?.parent?.let { dir ->
            if (dir.fileName?.let { matches(it.toString(), query) } == true && seen.add(dir)) {
                // A parent with no file name, such as the root in /a.txt, is never emitted itself,
                // but its children are still listed below.
                emit(MentionCandidate(dir, MentionCandidateKind.DIRECTORY, MentionOrigin.PARENT_DIR, canList(dir)))
            }
            listDir(dir).forEach { child ->
                val kind = kindOf(child)
                if (matches(child.fileName.toString(), query) && seen.add(child)) {
                    emit(MentionCandidate(child, kind, MentionOrigin.SAME_DIR, isMentionableOnly(child, kind)))
                }
            }
        }
        // 工作区扫描。
        workspace.search(query).collect { result ->
            val path = result.normalize()
            // Scan results are not checked against matches here; only deduplication applies.
            if (seen.add(path)) {
                val kind = kindOf(path)
                emit(MentionCandidate(path, kind, MentionOrigin.WORKSPACE, isMentionableOnly(path, kind)))
            }
        }
    }

    /**
     * Files.isDirectory follows symbolic links by default, so a link to a directory counts as
     * DIRECTORY and a missing path counts as FILE.
     */
    private fun kindOf(path: Path): MentionCandidateKind =
        if (Files.isDirectory(path)) MentionCandidateKind.DIRECTORY else MentionCandidateKind.FILE

    /**
     * 候选的访问判定：
     * - **目录**：能否实际列出（[canList]）。
     * - **文件**：是否可读（[Files.isReadable]）。
     */
    private fun isMentionableOnly(path: Path, kind: MentionCandidateKind): Boolean = when (kind) {
        MentionCandidateKind.DIRECTORY -> canList(path)
        MentionCandidateKind.FILE -> Files.isReadable(path)
    }

    /**
     * 判目录是否可列：打开一次 `Files.newDirectoryStream(dir)` 后立即关闭（不消费条目），
     * 打开失败 → false。
     */
    private fun canList(dir: Path): Boolean = try {
        // Reaching true means the open succeeded; the stream is closed at once without reading any
        // entries.
        Files.newDirectoryStream(dir).use { true }
    } catch (_: IOException) {
        false
    }

    /** 不区分大小写的子串匹配。 */
    private fun matches(name: String, query: String): Boolean = name.contains(query, ignoreCase = true)
}
