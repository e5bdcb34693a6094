/*
 * Three outcome markers that can be shown on an action.
 */
package com.welterex.neo.platform.facade.workspace

enum class ActionBadge { SUCCESS, WARNING, ERROR }
