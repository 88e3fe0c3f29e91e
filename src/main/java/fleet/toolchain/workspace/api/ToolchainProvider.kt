/*
 * Registers toolchain providers as contributions, each stored as a ToolchainProviderEntity with an
 * id, kind, priority and a provider function wrapped as either a project-root or a host variant.
 * The settings-based functions build on hostToolchainProvider. settingToolchainProvider turns a
 * per-value transform into a flow and hands it to reactiveSettingToolchainProvider. That function
 * derives the id from the settings key, queries the key on the host and flags every emitted
 * toolchain as coming from settings.
 */
package fleet.toolchain.workspace.api

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.querySettingKeyOnHost
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Query
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.common.impl.getToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.protocol.withFromSettings
import fleet.toolchain.workspace.impl.provider.ToolchainProviderEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map

/**
 * The provider maps a project root to a flow of toolchain lists, and priority is 0 unless given.
 */
@ContributionPoint
fun ContributionScope.projectToolchainProvider(
  id: ToolchainProviderId,
  kind: ToolchainKind,
  priority: Int = 0,
  provider: suspend (SharedProjectRootEntity) -> Flow<List<ToolchainDescription>>,
) {
  // Wrapping the function in ProjectRoot rather than Host records which kind of argument the
  // provider expects.
  new(ToolchainProviderEntity) {
    set(ToolchainProviderEntity.id, id)
    set(ToolchainProviderEntity.kind, kind)
    set(ToolchainProviderEntity.priority, priority)
    set(ToolchainProviderEntity.provider, ToolchainProviderEntity.ProjectRoot(provider))
  }
}

/**
 * Uses the same entity fields as the project variant, but the provider is keyed by a Host.
 */
@ContributionPoint
fun ContributionScope.hostToolchainProvider(
  id: ToolchainProviderId,
  kind: ToolchainKind,
  priority: Int = 0,
  provider: suspend (Host) -> Flow<List<ToolchainDescription>>,
) {
  new(ToolchainProviderEntity) {
    set(ToolchainProviderEntity.id, id)
    set(ToolchainProviderEntity.kind, kind)
    set(ToolchainProviderEntity.priority, priority)
    set(ToolchainProviderEntity.provider, ToolchainProviderEntity.Host(provider))
  }
}

/**
 * Register a toolchain provider with [transform] reacting to changes of a SettingsKey on host on
 * which toolchain will be resolved & used.
 */
@ContributionPoint
fun <T> ContributionScope.settingToolchainProvider(
  kind: ToolchainKind,
  settingsKey: SettingsKey<T>,
  priority: Int = 0,
  transform: suspend (Host, T) -> List<ToolchainDescription>,
) = reactiveSettingToolchainProvider(kind, settingsKey, priority) { host: Host, settingsQuery: Query<T> ->
  channelFlow {
    // Each value the settings query yields goes through transform, and the resulting list is sent
    // downstream as one emission.
    settingsQuery.collect { send(transform(host, it)) }
  }
}

/**
 * The provider gets a live query of the key on the host instead of a single value.
 */
@ContributionPoint // ToolchainDescription.properties will have `FROM_SETTINGS` property set by default
fun <T> ContributionScope.reactiveSettingToolchainProvider(
  kind: ToolchainKind,
  settingsKey: SettingsKey<T>,
  priority: Int = 0,
  provider: suspend (Host, settingsQuery: Query<T>) -> Flow<List<ToolchainDescription>>,
) {
  // The key's locations must equal exactly the set containing only HOST. A key that also lists
  // another location fails here with IllegalArgumentException when the provider is registered.
  require(settingsKey.locations == setOf(SettingsLocation.HOST)) {
    "Toolchain settings must always use `SettingsLocation.HOST` only"
  }
  // The id comes from the settings key, so two registrations for one key share an id. Every
  // emitted toolchain is copied with fromSettings set to true, whatever the provider set.
  hostToolchainProvider(getToolchainProviderId(settingsKey), kind, priority) { host ->
    query { querySettingKeyOnHost(host.hostId, settingsKey) }.let { query ->
      provider(host, query).map { list ->
        list.map { toolchain ->
          toolchain.copy(properties = toolchain.properties.withFromSettings(fromSettings = true))
        }
      }
    }
  }
}
