package com.welterex.neo.frontend.history.presentation.ui

/** Last newest-chat key seen by FollowNewestChats; a plain holder, so updating it does not recompose. */
internal class FollowedChat(
    var key: String?,
)
