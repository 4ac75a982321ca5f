package io.github.quatetix.contacts

import androidx.compose.runtime.MutableState

/**
 * Function object that runs the shared back handling with the model, adding flag, password field
 * and close callback, so it can be passed where a plain callback is expected.
 */
internal class AccountsBackAction(
    private val model: ContactsModel,
    private val adding: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() = back(model, adding, password, close)
}
