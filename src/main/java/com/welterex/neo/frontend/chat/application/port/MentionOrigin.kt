package com.welterex.neo.frontend.chat.application.port

/** Where an offered `@` target comes from. */
enum class MentionOrigin {
    /** The focused file. */
    FOCUSED,

    /** Open files other than the focused file. */
    OPENED,

    /** Files in the focused file's directory. */
    SAME_DIR,

    /** Files in the focused file's parent directory. */
    PARENT_DIR,

    /** Every other candidate. */
    WORKSPACE,
}
