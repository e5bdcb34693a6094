// Stand-in for the IDE platform's password safe: secrets kept in a file readable by the user alone
// (~/.neo-host/secrets.properties, or the folder of -Dneo.host.home).
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

class PasswordSafe private constructor(private val file: Path) {
    @Synchronized
    fun getPassword(attributes: CredentialAttributes): String? = load().getProperty(attributes.serviceName)

    @Synchronized
    fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        val properties = load()
        val password = credentials?.password
        // Only the password is kept, under the service name, so the user name in the credentials
        // is dropped, whereas the platform's safe stores both; a null password removes the entry.
        if (password == null) properties.remove(attributes.serviceName) else properties.setProperty(attributes.serviceName, password)
        Files.createDirectories(file.parent)
        if (!Files.exists(file)) {
            Files.createFile(file)
            runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
        }
        Files.newBufferedWriter(file).use { properties.store(it, null) }
    }

    private fun load(): Properties = Properties().also { properties ->
        if (Files.exists(file)) Files.newBufferedReader(file).use(properties::load)
    }

    companion object {
        @JvmStatic
        val instance: PasswordSafe by lazy {
            val home = System.getProperty("neo.host.home")?.let(Path::of) ?: Path.of(System.getProperty("user.home"), ".neo-host")
            PasswordSafe(home.resolve("secrets.properties"))
        }
    }
}
