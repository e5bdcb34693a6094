/*
 * Names the two native config layers a projection or surface targets.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * Which native config layer a projection / surface targets. [Global] is the user
 * home layer, [Project] the repo layer.
 */
enum class ConfigLayer {
    Project,
    Global,
}
