/*
 * Lays out the top row of a settings screen and wraps the text button used for its back action.
 * SettingsHeader puts a back button first, then the title, then the caller's actions, all in one
 * row. The title takes whatever width is left over. AuroraTextAction adds nothing of its own: it
 * forwards each argument to TextButton, so callers can use it anywhere a TextButton fits.
 */
package io.github.quatetix.shared.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A settings screen's top row: back to the named screen, the title, then the screen's actions. */
@Composable
fun SettingsHeader(title: String, back: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // Vertical centring keeps the back button, the title and action buttons on one line even
    // though their heights differ.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        AuroraTextAction(onBack) {
            // The back text next to the arrow labels the button, so the icon gets no description
            // of its own.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            Text(back)
        }
        // Weight 1 makes the title take all leftover width, which pushes the actions to the far
        // edge of the row.
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), style = MaterialTheme.typography.titleLarge)
        // The actions run in this same RowScope, so they can use weight or alignment modifiers
        // like any other child of the row.
        actions()
    }
}

/** A text button in the accent colour, the app's plain action. */
@Composable
fun AuroraTextAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    // The default colours are ButtonDefaults.textButtonColors, which come from the theme, so the
    // accent follows MaterialTheme unless a caller passes other colours.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, content = content)
}
