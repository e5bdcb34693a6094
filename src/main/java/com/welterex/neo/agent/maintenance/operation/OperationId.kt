/*
 * Wraps a Long so operation ids cannot be mixed with other Long values.
 */
package com.welterex.neo.agent.maintenance.operation

import kotlin.jvm.JvmInline

@JvmInline
value class OperationId(val value: Long)
