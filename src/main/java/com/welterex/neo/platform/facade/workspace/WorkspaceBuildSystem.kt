package com.welterex.neo.platform.facade.workspace

/**
 * Build system in use. [OTHER] is the collapse point for build systems not
 * modelled here: it says a build system is present without naming it.
 */
enum class WorkspaceBuildSystem { GRADLE, MAVEN, IJ, NPM, MSBUILD, OTHER }
