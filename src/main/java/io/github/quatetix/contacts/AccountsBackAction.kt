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

/** The steps of AccountsScreen's back: drop the password and any connection, then leave the form or the screen. */
internal fun back(model: ContactsModel, adding: MutableState<Boolean>, password: MutableState<String>, close: () -> Unit) {
    password.value = ""
    model.cancelConnect()
    model.clearError()
    if (adding.value) adding.value = false else close()
}
