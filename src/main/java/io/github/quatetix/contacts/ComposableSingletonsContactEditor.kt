/*
 * Holds one shared instance of each composable lambda that draws a fixed Text label: four take a
 * RowScope receiver, and the title lambda takes none.
 */
package io.github.quatetix.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the contact editor.
public object ComposableSingletonsContactEditor {
  internal
  /**
   * The RowScope receiver lets these lambdas fill row-content slots such as Material3 button
   * content.
   */
  val cancelButton: (@Composable() RowScope.() -> Unit) =
      @Composable { Text("Cancel") }

  internal
  val saveButton: (@Composable() RowScope.() -> Unit) =
      @Composable { Text("Save") }

  internal
  val discardButton: (@Composable() RowScope.() -> Unit) =
      @Composable { Text("Discard") }

  internal
  val keepEditingButton: (@Composable() RowScope.() -> Unit) =
      @Composable { Text("Keep editing") }

  internal
  /**
   * Having no receiver, this lambda fits a plain composable slot.
   */
  val discardEditsTitle: (@Composable() () -> Unit) =
      @Composable { Text("Discard edits?") }
  }
