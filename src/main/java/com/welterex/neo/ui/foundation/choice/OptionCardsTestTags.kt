/*
 * Builds each card's test tag from a fixed prefix plus the option id.
 */
package com.welterex.neo.ui.foundation.choice

/** 选项卡片的测试标签. */
public object OptionCardsTestTags {
    public fun option(id: String): String = "optionCards.option.$id"
}
