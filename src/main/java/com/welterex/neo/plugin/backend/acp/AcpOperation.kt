/*
 * Gives each awaited ACP call a phrase that awaitAcpResponse splices into its timeout failure
 * text, while the constant's name is used only in the log line.
 */
package com.welterex.neo.plugin.backend.acp

/**
 * Identifies which ACP call a timeout was waiting on, so a timeout failure reads naturally as
 * "the agent did not answer <label> within <budget>".
 */
enum class AcpOperation(val label: String) {
    Handshake("the initial handshake"),
    Authenticate("a sign-in request"),
    NewSession("a request to start a session"),
    LoadSession("a request to restore a session"),
    ListSessions("a request to list sessions"),
    DeleteSession("a request to delete a session"),
    /**
     * Worded for the chat, so the failure reads "did not answer this message".
     */
    Prompt("this message"),
    SetConfigOption("a configuration change"),
    StopAsyncTask("a request to stop a background task"),
    StopWorkflow("a request to stop a workflow"),
    NativeConfig("a request to change the agent configuration"),
}
