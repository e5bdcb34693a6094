/*
 * Declares how a question id is read from optional metadata.
 */
package com.welterex.neo.plugin.backend.facade

/**
 * 从 `_meta` 中取渠道自定义作答对应的问题 id；取不到返回 null。
 */
interface CustomAnswerMetaPort {
    fun questionId(meta: Map<String, Any?>?): String?
}
