package io.github.quatetix.contacts

object NativeContacts {
    @JvmStatic fun execute(path: String, request: String): String = TODO()
    @JvmStatic fun network(path: String, request: String, password: ByteArray, roots: ByteArray): String = TODO()
}
