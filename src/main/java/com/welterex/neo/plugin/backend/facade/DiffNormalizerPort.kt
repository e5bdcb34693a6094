package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.plugin.engine.core.diffsession.DiffNormalizer

/**
 * diff 归一化端口：由插件注入自己的 [DiffNormalizer] 实现。
 */
interface DiffNormalizerPort : DiffNormalizer
