/*
 * Tells whether an elicitation choice accepts one value or several.
 */
package com.welterex.neo.plugin.engine.api.host

enum class ElicitationSelection {
    SINGLE,
    MULTIPLE
}
