/*
 * Three-way outcome of loading a JSON file: missing, decoded value, or failure.
 */
package com.welterex.neo.frontend.storage

sealed interface JsonFileContent<out T> {
  data object Absent : JsonFileContent<Nothing>
  data class Present<T>(val value: T) : JsonFileContent<T>
  data class Corrupt(val error: Throwable) : JsonFileContent<Nothing>
}
