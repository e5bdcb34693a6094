/*
 * Function object that forwards each settings form to the view model's showForm.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.platform.facade.workspace.SettingsForm

private class ModelEditShowFormRef(
    private val viewModel: ChatViewModel,
) : kotlin.jvm.functions.Function1<SettingsForm, Unit> {
    override fun invoke(form: SettingsForm) {
        viewModel.showForm(form)
    }
}
