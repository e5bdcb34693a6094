// Stand-in for the IDE platform's remote-client id: the host has only the local client.
package com.intellij.codeWithMe

class ClientId private constructor(val value: String) {
    override fun toString() = value

    companion object {
        val currentOrNull: ClientId? get() = ClientId("Host")
    }
}
