package com.welterex.neo.frontend.language

import com.welterex.neo.ui.foundation.text.MessageBundle

/** The centralized UI message bundle. */
object UiBundle : MessageBundle("messages.UiBundle", UiBundle::class.java.classLoader)
