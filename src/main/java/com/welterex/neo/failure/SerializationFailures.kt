/*
 * Lists the known failures of journal dump serialization, all reported under the internal
 * category, each with a detail message.
 */
package com.welterex.neo.failure

sealed interface SerializationFailures : Failure.Known {
    override val category: FailureCategory
        get() = FailureCategory.INTERNAL

    data object EmptyJournal : SerializationFailures {
        override val detail: String = "Journal dump is empty"
    }

    data class UnsupportedSchemaVersion(
        val version: Int,
    ) : SerializationFailures {
        override val detail: String = "Unsupported journal schema version: $version"
    }

    data class MissingMigration(
        val version: Int,
    ) : SerializationFailures {
        override val detail: String = "No migration for journal schema version: $version"
    }

    /**
     * This case and the next take their detail text from the caller instead of building it from
     * their own fields.
     */
    data class MalformedJson(
        override val detail: String,
    ) : SerializationFailures

    data class SchemaViolation(
        override val detail: String,
    ) : SerializationFailures
}
