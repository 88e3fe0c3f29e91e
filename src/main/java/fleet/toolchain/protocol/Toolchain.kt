/*
 * Plain value types of the toolchain protocol, plus a property marking a description as coming
 * from settings, and JSON conversion of descriptions.
 */
package fleet.toolchain.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

data class ToolchainKind(val id: String)

data class ToolchainKey(val key: String)

@Serializable
data class ToolchainDescription(val path: String, val properties: Map<String, String> = emptyMap())

private const val FROM_SETTINGS = "FROM_SETTINGS"

/**
 * Returns a new map: true adds the marker with the value true, and false removes it.
 */
fun Map<String, String>.withFromSettings(fromSettings: Boolean) =
  if (fromSettings) this + (FROM_SETTINGS to "true") else this - FROM_SETTINGS

fun Map<String, String>.isFromSettings() = this[FROM_SETTINGS] == "true"

/**
 * With the default Json, empty properties are left out, so ToolchainDescription("/a") encodes as
 * {"path":"/a"}.
 */
fun ToolchainDescription.toJsonElement() = Json.encodeToJsonElement(ToolchainDescription.serializer(), this)

fun JsonElement.toToolchainDescriptor() = Json.decodeFromJsonElement(ToolchainDescription.serializer(), this)
