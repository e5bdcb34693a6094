/*
 * Merges several per-domain status flows into one flow of maps keyed by NativeConfigDomain.
 * Nothing is emitted until every source has produced a value, and after that the whole map is
 * re-emitted whenever any source changes.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddStatus
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * 将多个配置域的 [DocumentAddStatus] 合并为单个
 * `Map<NativeConfigDomain, DocumentAddStatus>` 流。
 *
 * 当所有流均发出初始值后再开始向下游推送。
 */
internal class ConfigEditStateCombined(
    private vararg val flowArray: Flow<Pair<NativeConfigDomain, DocumentAddStatus>>
) : Flow<Map<NativeConfigDomain, DocumentAddStatus>> {
    /**
     * Values reach the transform in argument order, so toMap keeps the later pair when two sources
     * carry the same domain.
     */
    override suspend fun collect(collector: FlowCollector<Map<NativeConfigDomain, DocumentAddStatus>>) =
        combine(flowArray.toList()) { it.toMap() }.collect(collector::emit)
}
