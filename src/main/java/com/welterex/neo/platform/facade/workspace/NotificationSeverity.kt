/*
 * Three severity levels for notifications.
 */
package com.welterex.neo.platform.facade.workspace

enum class NotificationSeverity { INFO, WARNING, ERROR }
