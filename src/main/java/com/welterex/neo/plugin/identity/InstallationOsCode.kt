/*
 * Maps the JVM's os.name value to a one-character operating system code, with OTHER when no known
 * prefix matches.
 */
package com.welterex.neo.plugin.identity

enum class InstallationOsCode(val code: Char) {
    OTHER('0'),
    WINDOWS('1'),
    MACOS('2'),
    LINUX('3');

    companion object {
        private const val OS_NAME_PROPERTY = "os.name"
        private const val WINDOWS_PREFIX = "windows"
        private const val MACOS_PREFIX = "mac"
        private const val LINUX_PREFIX = "linux"

        /**
         * A linked set keeps declaration order, so codes iterates '0', '1', '2', '3'.
         */
        val codes: Set<Char> = entries.mapTo(linkedSetOf(), InstallationOsCode::code)

        /**
         * A missing property becomes an empty string, which yields OTHER.
         */
        fun current(): InstallationOsCode = named(System.getProperty(OS_NAME_PROPERTY).orEmpty())

        fun named(osName: String): InstallationOsCode {
            // Trimming and lowercasing first lets " Mac OS X" match the mac prefix.
            val normalized = osName.trim().lowercase()
            return when {
                normalized.startsWith(WINDOWS_PREFIX) -> WINDOWS
                normalized.startsWith(MACOS_PREFIX) -> MACOS
                normalized.startsWith(LINUX_PREFIX) -> LINUX
                else -> OTHER
            }
        }
    }
}
