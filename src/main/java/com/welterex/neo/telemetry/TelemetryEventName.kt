package com.welterex.neo.telemetry

/**
 * The closed set of event names.
 *
 * @property value The dotted name this event is recorded under.
 */
enum class TelemetryEventName(val value: String) {
    /** The application has started. */
    APPLICATION_STARTED("application.Application.Started"),

    /** The application is stopping. */
    APPLICATION_STOPPED("application.Application.Stopped"),

    /** A workspace was opened. */
    WORKSPACE_OPENED("workspace.Workspace.Opened"),

    /** A workspace was closed. */
    WORKSPACE_CLOSED("workspace.Workspace.Closed"),

    /** A surface was shown. */
    SURFACE_SHOWN("ui.Surface.Shown"),

    /** A surface was hidden. */
    SURFACE_HIDDEN("ui.Surface.Hidden"),

    /** A control was offered to the user. */
    CONTROL_OFFERED("chat.Control.Offered"),

    /** The user interacted with a control. */
    CONTROL_INTERACTED("chat.Control.Interacted"),

    /** A chat turn was requested. */
    TURN_REQUESTED("chat.Turn.Requested"),

    /** A chat turn completed. */
    TURN_COMPLETED("chat.Turn.Completed"),

    /** A chat load was requested. */
    CHAT_LOAD_REQUESTED("chat.Chat.Load.Requested"),

    /** A chat load completed. */
    CHAT_LOAD_COMPLETED("chat.Chat.Load.Completed"),

    /** A tool call started. */
    TOOL_CALL_STARTED("agent.ToolCall.Started"),

    /** A tool call completed. */
    TOOL_CALL_COMPLETED("agent.ToolCall.Completed"),

    /** A permission for a tool call was asked for. */
    TOOL_CALL_PERMISSION_OFFERED("agent.ToolCall.Permission.Offered"),

    /** A permission for a tool call was decided. */
    TOOL_CALL_PERMISSION_DECIDED("agent.ToolCall.Permission.Decided"),

    /** An elicitation was offered. */
    ELICITATION_OFFERED("agent.Elicitation.Offered"),

    /** An elicitation was decided. */
    ELICITATION_DECIDED("agent.Elicitation.Decided"),

    /** An account sign-in was requested. */
    ACCOUNT_SIGN_IN_REQUESTED("account.SignIn.Requested"),

    /** An account sign-in completed. */
    ACCOUNT_SIGN_IN_COMPLETED("account.SignIn.Completed"),

    /** Onboarding started. */
    ONBOARDING_STARTED("onboarding.Onboarding.Started"),

    /** An onboarding step completed. */
    ONBOARDING_STEP_COMPLETED("onboarding.Step.Completed"),

    /** Onboarding finished. */
    ONBOARDING_FINISHED("onboarding.Onboarding.Finished"),

    /** Onboarding was abandoned before it finished. */
    ONBOARDING_ABANDONED("onboarding.Onboarding.Abandoned"),
}
