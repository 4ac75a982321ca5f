/*
 * A no-argument function that delegates to the trust object's roots and returns its bytes.
 */
package io.github.quatetix.contacts

private class SyncEngineRoots(trust: AndroidTrust) : () -> ByteArray by trust::roots
