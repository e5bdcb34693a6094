package com.welterex.neo.frontend.chat.presentation.component.tool

/**
 * 可折叠段头的交互表现。
 *
 * - [Plain]：不叠加 [hoverRowSurface]；有点击回调时仅以默认 indication 响应点击。
 * - [HoverRow]：包上 [hoverRowSurface]，让用户在悬停时感知「这里是可交互区域」。
 */
enum class CollapsibleHeaderStyle { Plain, HoverRow }
