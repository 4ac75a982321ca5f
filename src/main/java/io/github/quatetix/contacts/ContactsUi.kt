package io.github.quatetix.contacts

import androidx.compose.runtime.Composable

@Composable
fun ContactsApp(model: ContactsModel) {
    ComposableSingletonsContactsUiKt.contactsTitle()
}
