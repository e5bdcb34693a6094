package com.welterex.neo.ui.foundation.guide

/** Declares which voice a command belongs to. */
enum class CommandPrompt {
    /** A command run by the human at the user's terminal. */
    SHELL,

    /** A command written for the agent to run through its tool. */
    AGENT,
}
