package com.welterex.neo.frontend.account.application.usecase

import java.time.LocalDate
import java.time.ZoneId

/** Date and time zone used when mapping account data. */
data class AccountMappingContext(val today: LocalDate, val zone: ZoneId)
