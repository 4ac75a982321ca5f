/*
 * Renders one entry of a lazy list as a clickable row followed by a divider, picking the entry
 * from its items list by index. The instance holds the focus manager, the optional keyboard
 * controller and the model, so the composable invoke needs only the item scope and an index.
 * Tapping the row runs an OpenPersonAction, which clears focus, hides the keyboard when there is
 * one, and then opens the person in the model. Each row gets a test tag built from the item's
 * uuid, so UI tests can find a specific row.
 */
package io.github.quatetix.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Row of the contact list: initials, name, subtitle, favorite and conflict markers.
class ContactItemContent(private val items: List<ContactItem>, private val focus: FocusManager, private val keyboard: SoftwareKeyboardController?, private val model: ContactsModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val person = items[index]
        // All four inputs are remember keys, so the same action object is reused across
        // recompositions until focus, keyboard, model or person changes.
        val onClick = remember(focus, keyboard, model, person) {
            OpenPersonAction(focus, keyboard, model, person)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp).testTag("person:${person.uuid}")) {
            Initials(
                name = person.name
            )
            // weight(1f) gives the text column the width left over after the initials and any
            // markers, so long text ellipsizes instead of pushing the markers out of the row.
            Column(
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = person.name,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = person.organization.ifBlank { person.email.ifBlank { person.phone } },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (person.favorite) {
                Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = "Favorite",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            // When both flags are set, the bold error-colored "!" is drawn after the star.
            if (person.conflict) {
                Text(
                    text = "!",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The divider is emitted after the Row, not inside it, so it is outside the clickable,
        // padded area.
        HorizontalDivider(
            modifier = Modifier.padding(start = 66.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
        )
    }
}
