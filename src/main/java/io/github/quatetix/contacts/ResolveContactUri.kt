/*
 * Lets a ContactViewResolver turn a URI into a ContactViewTarget through a load call.
 */
package io.github.quatetix.contacts

import android.net.Uri

private class ResolveContactUri(
    private val resolver: ContactViewResolver,
    private val uri: Uri,
) {
    suspend fun load(): ContactViewTarget = resolver.resolve(uri)
}
