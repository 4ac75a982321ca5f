/*
 * A flow collector that reloads the model's contacts whenever an emitted sync state reports at
 * least one changed record.
 */
package io.github.quatetix.contacts

import kotlinx.coroutines.flow.FlowCollector

private class SyncStateCollector(
    private val model: ContactsModel,
) : FlowCollector<SyncState> {
    override suspend fun emit(value: SyncState) {
        if (value.changed > 0) model.refresh()
    }
}
