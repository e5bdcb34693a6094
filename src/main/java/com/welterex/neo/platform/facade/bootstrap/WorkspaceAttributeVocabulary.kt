/*
 * Detects which build toolchains a workspace root uses and maps source file extensions to
 * languages. Detection runs three checks on one shared set: fixed file names directly under the
 * root, fixed directory names, and the extensions of the root's own entries. Because every hit
 * goes into the same set, repeated evidence collapses to one tag, so `build.gradle` and
 * `settings.gradle` together give GRADLE once. The language table is public and is not used by the
 * detection here.
 */
package com.welterex.neo.platform.facade.bootstrap

import com.welterex.neo.platform.facade.workspace.WorkspaceBuildSystem
import com.welterex.neo.platform.facade.workspace.WorkspaceLanguage
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries

/** Ordered filename → toolchain marker. */
private val buildSystemFileMarkers: Map<String, WorkspaceBuildSystem> = linkedMapOf(
    "pom.xml" to WorkspaceBuildSystem.MAVEN,
    "build.gradle" to WorkspaceBuildSystem.GRADLE,
    "build.gradle.kts" to WorkspaceBuildSystem.GRADLE,
    "settings.gradle" to WorkspaceBuildSystem.GRADLE,
    "settings.gradle.kts" to WorkspaceBuildSystem.GRADLE,
    "package.json" to WorkspaceBuildSystem.NPM,
    "Makefile" to WorkspaceBuildSystem.OTHER,
    "CMakeLists.txt" to WorkspaceBuildSystem.OTHER,
    "Cargo.toml" to WorkspaceBuildSystem.OTHER,
    "go.mod" to WorkspaceBuildSystem.OTHER,
    "build.sbt" to WorkspaceBuildSystem.OTHER,
)

/** Directory-name → toolchain marker. */
private val buildSystemDirectoryMarkers: Map<String, WorkspaceBuildSystem> = linkedMapOf(
    ".idea" to WorkspaceBuildSystem.IJ,
)

/** Lower-case file extension → toolchain marker (IntelliJ and MSBuild families). */
private val buildSystemExtensionMarkers: Map<String, WorkspaceBuildSystem> = mapOf(
    "iml" to WorkspaceBuildSystem.IJ,
    "ipr" to WorkspaceBuildSystem.IJ,
    "sln" to WorkspaceBuildSystem.MSBUILD,
    "slnx" to WorkspaceBuildSystem.MSBUILD,
    "csproj" to WorkspaceBuildSystem.MSBUILD,
    "vbproj" to WorkspaceBuildSystem.MSBUILD,
    "fsproj" to WorkspaceBuildSystem.MSBUILD,
)

/**
 * Detect the toolchain tags below [root]: file markers first, then directory
 * markers (e.g. `.idea/` = IntelliJ IDEA), then the location-independent extension
 * markers (Visual Studio: .sln/.slnx/.csproj…) picked up from the top-level listing.
 */
fun detectWorkspaceBuildSystems(root: Path): Set<WorkspaceBuildSystem> {
    // `mutableSetOf` keeps insertion order, so file-marker tags come first, then directory tags,
    // then extension tags; for example, `pom.xml` plus `.idea/` gives [MAVEN, IJ].
    val found = mutableSetOf<WorkspaceBuildSystem>()
    for ((marker, buildSystem) in buildSystemFileMarkers) {
        // Only the root itself is probed, never subdirectories, and a directory that happens to be
        // named `pom.xml` does not count because it must be a regular file.
        if (Files.isRegularFile(root.resolve(marker))) found.add(buildSystem)
    }
    // Each directory marker works the mirror way: a plain file named `.idea` is not counted.
    for ((marker, buildSystem) in buildSystemDirectoryMarkers) {
        if (Files.isDirectory(root.resolve(marker))) found.add(buildSystem)
    }
    // Single shallow listing collects Visual Studio (.sln/.slnx/.csproj…) and IntelliJ
    // (.iml/.ipr) markers by extension — location-independent, unlike file/dir markers.
    root.runCatching { listDirectoryEntries() }.getOrNull()?.forEach { entry ->
        buildSystemExtensionMarkers[entry.extension.lowercase()]?.let(found::add)
    }
    // With no markers, the set is empty. If the root can't be listed, `runCatching` turns the
    // failure into null, so the extension step is skipped and the earlier hits still stand.
    // Extensions are lower-cased first, so `App.SLN` still maps to MSBUILD.
    return found
}

/** File extension → [WorkspaceLanguage]. */
val workspaceLanguageByExtension: Map<String, WorkspaceLanguage> = linkedMapOf(
    "kt" to WorkspaceLanguage.KOTLIN,
    "kts" to WorkspaceLanguage.KOTLIN,
    "java" to WorkspaceLanguage.JAVA,
    "py" to WorkspaceLanguage.PYTHON,
    "js" to WorkspaceLanguage.JAVASCRIPT,
    "jsx" to WorkspaceLanguage.JAVASCRIPT,
    "mjs" to WorkspaceLanguage.JAVASCRIPT,
    "cjs" to WorkspaceLanguage.JAVASCRIPT,
    "ts" to WorkspaceLanguage.TYPESCRIPT,
    "tsx" to WorkspaceLanguage.TYPESCRIPT,
    "mts" to WorkspaceLanguage.TYPESCRIPT,
    "cts" to WorkspaceLanguage.TYPESCRIPT,
    "go" to WorkspaceLanguage.GO,
    "cs" to WorkspaceLanguage.CSHARP,
    "php" to WorkspaceLanguage.PHP,
    "c" to WorkspaceLanguage.OTHER,
    "h" to WorkspaceLanguage.OTHER,
    "cpp" to WorkspaceLanguage.OTHER,
    "cc" to WorkspaceLanguage.OTHER,
    "cxx" to WorkspaceLanguage.OTHER,
    "hpp" to WorkspaceLanguage.OTHER,
    "rs" to WorkspaceLanguage.OTHER,
    "rb" to WorkspaceLanguage.OTHER,
    "swift" to WorkspaceLanguage.OTHER,
    "scala" to WorkspaceLanguage.OTHER,
    "groovy" to WorkspaceLanguage.OTHER,
    "m" to WorkspaceLanguage.OTHER,
    "mm" to WorkspaceLanguage.OTHER,
)
