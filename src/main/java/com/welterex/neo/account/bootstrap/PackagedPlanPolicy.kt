/*
 * Loads the plan-policy JSON as a UTF-8 string from a resource resolved relative to
 * ProductBuildConfig's package.
 */
package com.welterex.neo.account.bootstrap

import com.welterex.neo.build.ProductBuildConfig

/**
 * The plan-policy JSON packaged as a resource next to [ProductBuildConfig] ([PackagedPlanPolicy.RESOURCE]).
 */
object PackagedPlanPolicy {
    private const val RESOURCE = "plan-policy.json"

    /**
     * A missing resource throws IllegalArgumentException, and use closes the stream after reading.
     */
    fun read(): String =
        ProductBuildConfig::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes().decodeToString() }
            ?: throw IllegalArgumentException("plan-policy.json")
}
