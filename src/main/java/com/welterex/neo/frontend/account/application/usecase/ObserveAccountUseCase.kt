package com.welterex.neo.frontend.account.application.usecase

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.AccountSessionManager
import com.welterex.neo.account.OfflineTokenManager
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.account.PlanCatalogRepository
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.time.Clock
import kotlin.time.toJavaInstant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/** Expõe a foto derivada do domínio Conta: estado combinado e contexto de mapeamento. */
class ObserveAccountUseCase(
    private val session: AccountSessionManager,
    private val details: AccountDetailsRepository,
    private val offlineTokens: OfflineTokenManager?,
    private val planCatalog: PlanCatalogRepository,
    private val zone: ZoneId,
    private val clock: Clock,
) {
    /** Foto atual, sem esperar emissão. */
    fun current(): AccountSnapshot = AccountSnapshot(
        session = session.status.value,
        details = details.status.value,
        offline = offlineTokens?.let { OfflineSnapshot(it.machineCode, it.status.value) },
        planCatalog = planCatalog.status.value,
    )

    /** Estado combinado da conta. */
    operator fun invoke(): Flow<AccountSnapshot> =
        combine(
            session.status,
            details.status,
            offlineTokens?.status ?: flowOf(null),
            planCatalog.status,
        ) { sessionStatus, detailsStatus, tokenStatus, catalogStatus ->
            AccountSnapshot(
                session = sessionStatus,
                details = detailsStatus,
                offline = offlineTokens?.let { OfflineSnapshot(it.machineCode, tokenStatus ?: OfflineTokenStatus.None) },
                planCatalog = catalogStatus,
            )
        }

    /** Contexto de mapeamento do momento (data de referência = hoje em UTC, mais o fuso configurado). */
    fun mappingContext(): AccountMappingContext =
        AccountMappingContext(LocalDate.ofInstant(clock.now().toJavaInstant(), ZoneOffset.UTC), zone)
}
