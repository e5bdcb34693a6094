/*
 * Names the gated features that FeatureAccessProvider can be asked about.
 */
package com.welterex.neo.account

enum class FeatureId {
    OFFLINE_MODE,
    TOP_MODELS,
    FREE_MODEL,
    CHAT_LOGS_OPT_OUT,
    OWN_KEY_PROVIDER,
}
