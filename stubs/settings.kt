// Stands in for the host editor's settings (fleet.common.settings): values per host and key.
@file:Suppress("UNCHECKED_CAST")

package fleet.common.settings

import com.jetbrains.rhizomedb.Db
import fleet.api.HostId

enum class SettingsLocation { HOST, WORKSPACE }

class SettingsKey<T>(val id: String, val default: T, val locations: Set<SettingsLocation> = setOf(SettingsLocation.HOST))

private val values = HashMap<Pair<HostId, SettingsKey<*>>, Any?>()

fun <T> setSettingOnHost(hostId: HostId, key: SettingsKey<T>, value: T) {
  values[hostId to key] = value
  Db.version.value++
}

fun <T> querySettingKeyOnHost(hostId: HostId, key: SettingsKey<T>) = values.getOrDefault(hostId to key, key.default) as T
