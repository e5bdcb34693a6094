package com.welterex.neo.frontend.chat.presentation.component.message

/**
 * Стабильные селекторы семантического дерева изображений в сообщении ассистента.
 */
public object ChatImageTestTags {
    /** Блок с изображением. */
    public const val BLOCK: String = "chat-image-block"

    /** Одно изображение ответа. */
    public const val IMAGE: String = "chat-image"

    /** Плейсхолдер ещё не загруженного изображения. */
    public const val PLACEHOLDER: String = "chat-image-placeholder"

    /** Ссылка на изображение. */
    public const val LINK: String = "chat-image-link"
}
