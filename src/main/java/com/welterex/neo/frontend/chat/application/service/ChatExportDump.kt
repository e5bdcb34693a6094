package com.welterex.neo.frontend.chat.application.service

/**
 * 대화 내보내기 파일의 최상위 구조.
 *
 * @property schemaVersion 내보내기 파일 스키마 버전.
 * @property system 시스템 정보 스냅샷. 없을 수도 있으므로 null 허용.
 * @property chat 대화 스냅샷.
 */
data class ChatExportDump(
    val schemaVersion: Int,
    val system: SystemInfoDto?,
    val chat: ChatDto,
)
