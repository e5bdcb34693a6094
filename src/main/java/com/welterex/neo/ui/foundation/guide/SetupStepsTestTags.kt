package com.welterex.neo.ui.foundation.guide

/** Test tags for setup steps. */
public object SetupStepsTestTags {
  /** Tag for one step. */
  public const val STEP: String = "setupSteps.step"

  /** Tag for one step's numbered mark. */
  public const val MARK: String = "setupSteps.mark"

  /** Tag for one completed step's check mark. */
  public const val DONE: String = "setupSteps.done"

  /** Tag for one step title. */
  public const val TITLE: String = "setupSteps.title"

  /** Tag for one step detail. */
  public const val DETAIL: String = "setupSteps.detail"

  /** Tag for one step command. */
  public const val COMMAND: String = "setupSteps.command"

  /** Tag for one step's command text. */
  public const val CODE: String = "setupSteps.code"

  /** Tag for one step's prompt. */
  public const val PROMPT: String = "setupSteps.prompt"

  /** Tag for one step's copy action. */
  public const val COPY: String = "setupSteps.copy"
}
