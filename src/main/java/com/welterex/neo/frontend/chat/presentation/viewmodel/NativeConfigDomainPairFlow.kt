/*
 * Tags every status from one source flow with a fixed domain, producing the pairs that
 * ConfigEditStateCombined merges into its map.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddStatus
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将某个 [DocumentAddStatus] 流包装为以 [NativeConfigDomain] 为键的 Pair 流。
 *
 * 辅助类，用于 [ConfigEditStateCombined]。
 */
internal class NativeConfigDomainPairFlow(
    val flow: Flow<DocumentAddStatus>,
    val domain: NativeConfigDomain
) : Flow<Pair<NativeConfigDomain, DocumentAddStatus>> {

    /**
     * Each collect starts the source flow again, because no value is cached here.
     */
    override suspend fun collect(collector: FlowCollector<Pair<NativeConfigDomain, DocumentAddStatus>>)  {
        // Statuses pass through in order and are changed only by adding the domain.
        flow.collect { docStatus -> collector.emit(domain to docStatus) }
    }
}
