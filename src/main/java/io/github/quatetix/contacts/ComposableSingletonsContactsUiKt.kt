/*
 * Holds fixed Compose content lambdas, each of which emits a single Text or Icon. Because they are
 * properties of an object, each one is created once, and every reference returns the same lambda
 * instance. Entries with a RowScope receiver match the content slot of Material3 buttons. The
 * no-receiver entries fit title, label and icon slots. Theme colors are read only when a lambda is
 * composed, so they follow whatever MaterialTheme is in effect at the call site. The entries share
 * no state and can be used in any order.
 */
package io.github.quatetix.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the contacts UI: action bar, filter rows, conflict UI, and address-book sheet copy.
 */
internal object ComposableSingletonsContactsUiKt {
    /**
     * The RowScope receiver is the shape Material3 buttons expect for their content, so this can
     * be passed straight to a button's content parameter.
     */
    internal val okButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("OK")
    }
    internal val contactsTitle: @Composable () -> Unit = {
        Text("Contacts")
    }
    internal val backAction: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Back")
    }
    /**
     * The tint is read from onBackground each time this composes. backNavIcon below shows the same
     * arrow without a tint, so it keeps Icon's default color.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onBackground)
    }
    internal val listsAction: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Lists")
    }
    internal val editAction: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Edit")
    }
    internal val searchContactsText: @Composable () -> Unit = {
        Text("Search contacts")
    }
    /**
     * A null contentDescription makes this icon decorative, so accessibility services skip it and
     * only the adjacent text is announced.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }
    internal val connectAccountButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Connect account")
    }
    internal val shareButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Share")
    }
    internal val reviewVersionsButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Review versions")
    }
    internal val deleteContactButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Delete contact", color = MaterialTheme.colorScheme.error)
    }
    /**
     * This icon carries its own accessibility label, because there is no Text here to describe it.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, "New contact")
    }
    internal val deleteButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Delete")
    }
    /**
     * cancelDeleteButton shows the same text but is a separate instance, so editing one changes
     * only the call sites that use it.
     */
    internal val cancelButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Cancel")
    }
    internal val deleteWarningText: @Composable () -> Unit = {
        Text("For a server address book, deletion syncs when connected. This cannot be undone.")
    }
    internal val cancelDeleteButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Cancel")
    }
    /**
     * Unlike the other button labels, this has no RowScope receiver, so it fits plain () -> Unit
     * slots rather than a button's content parameter directly.
     */
    internal val reviewConflictButton: @Composable () -> Unit = {
        Text("Review conflict")
    }
    internal val okConflictButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("OK")
    }
    internal val appTitleText: @Composable () -> Unit = {
        Text("Aurora Contacts")
    }
    /**
     * It carries the same "Back" label as backIcon but no explicit tint.
     */
    internal val backNavIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
    internal val keepAndroidChangeAction: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Keep Android change")
    }
    internal val useAuroraVersionAction: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Use Aurora version")
    }
    internal val reviewAndroidChangeText: @Composable () -> Unit = {
        Text("Review Android contact change")
    }
    internal val reconnectAddressBooksAction: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Reconnect address books")
    }
    internal val reviewPendingChangeAction: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Review pending Android change")
    }
    internal val allContactsButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("All Contacts")
    }
    internal val favoritesButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Favorites")
    }
    internal val newLocalAddressBookButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("New local address book")
    }
    /**
     * A plain slot with no receiver, suitable for a text field's label parameter.
     */
    internal val nameText: @Composable () -> Unit = {
        Text("Name")
    }
    internal val createButton: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = {
        Text("Create")
    }
}
