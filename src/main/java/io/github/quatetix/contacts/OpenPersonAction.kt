package io.github.quatetix.contacts

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class OpenPersonAction(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val model: ContactsModel,
    private val person: ContactItem,
) : () -> Unit {
    // Clear focus, hide the keyboard and open the tapped person.
    override fun invoke() {
        // Focus is cleared before opening so the search field gives up focus first.
        focus.clearFocus()
        // Keyboard may be null when no controller is available, so hiding is then skipped.
        keyboard?.hide()
        model.open(person)
    }
}
