/*
 * Keeps each active toolchain binding's stored metadata in step with the toolchains currently
 * provided for it. For every active bind entity, a job pairs the provider-ordered list of known
 * toolchains with the binding's metadata entity and reacts to each change of either. It rewrites
 * the detected (base) value to the first known toolchain and clears an override that no longer
 * matches any known toolchain. Host owners go through project-level meta calls, while root owners
 * go through root meta calls tagged with the bind rule's configurator.
 */
package fleet.toolchain.workspace.impl.binding

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.fs.ConfiguratorId
import fleet.common.notifications.initSharedNotification
import fleet.common.project.ProjectMetaEntity
import fleet.common.project.lookupMeta
import fleet.common.project.lookupProjectRootMetaEntity
import fleet.common.project.overrideMeta
import fleet.common.project.overrideProjectMeta
import fleet.common.project.setMeta
import fleet.common.project.setProjectMeta
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.product
import fleet.kernel.rete.query
import fleet.kernel.shared
import fleet.toolchain.common.impl.ActiveToolchainBindEntity
import fleet.toolchain.common.impl.HostOrRoot
import fleet.toolchain.common.impl.SharedInvalidToolchainSettingNotificationEntity
import fleet.toolchain.common.impl.ToolchainBindRuleEntity
import fleet.toolchain.common.impl.getHostId
import fleet.toolchain.common.impl.getProvidedToolchains
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.protocol.isFromSettings
import fleet.toolchain.protocol.toJsonElement
import fleet.toolchain.protocol.toToolchainDescriptor
import fleet.toolchain.workspace.impl.provider.ToolchainProviderEntity
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal suspend fun defaultToolchainWorker() {
  // One maintenance job is launched per active bind entity, using that entity's owner, key and
  // rule kind.
  launchOnEach(ActiveToolchainBindEntity.each()) {
    maintainDefaultToolchain(it.boundEntity, it.key, it.rule.kind)
  }
}

private val logger: KLogger by lazy {
  KLoggers.logger {}
}

internal suspend fun maintainDefaultToolchain(
  owner: HostOrRoot,
  key: ToolchainKey,
  kind: ToolchainKind,
) = query {
  // Providers are ordered by their entity's priority, highest first, and a provider with no entity
  // sorts last via Int.MIN_VALUE. For example, with priorities 5 and 2, the toolchains of the
  // priority-5 provider come first in the flattened list.
  getProvidedToolchains(owner, kind)
    .sortedByDescending { entity(ToolchainProviderEntity.id, it.providerId)?.priority ?: Int.MIN_VALUE }
    .flatMap { it.toolchains }
}.product(query { getToolchainMeta(owner, key) })
  .collect { (sortedKnownToolchains, configuredToolchain) ->
    val detectedToolchain = configuredToolchain?.baseValue?.toToolchainDescriptor()
    val overriddenToolchain = configuredToolchain?.overriddenValue?.toToolchainDescriptor()
    // This is null when no toolchain is known, and the detected value is then written as null.
    val newDetectedToolchain = sortedKnownToolchains.firstOrNull()
    // if detected toolchain has changed, update
    if (detectedToolchain != newDetectedToolchain) {
      logger.info { "Updating auto-detected toolchain binding ${key.key} from $detectedToolchain to $newDetectedToolchain" }
      setDetectedToolchain(owner, key, newDetectedToolchain)
    }
    // if configured override toolchain has disappeared, fall back to default
    if (overriddenToolchain != null && overriddenToolchain !in sortedKnownToolchains) {
      logger.info { "Configured override toolchain $overriddenToolchain is no longer known. Will fall back to default toolchain." }
      // The notification is raised only for root owners whose override did not come from settings.
      // The lookup by key means at most one notification is created per toolchain key.
      if (overriddenToolchain.properties.isFromSettings().not() && owner is HostOrRoot.Root) {
        change {
          shared {
            if (SharedInvalidToolchainSettingNotificationEntity.lookupOne(
                SharedInvalidToolchainSettingNotificationEntity::toolchainKey,
                key) == null) {
              SharedInvalidToolchainSettingNotificationEntity.new {
                initSharedNotification()
                toolchainKey = key
              }
            }
          }
        }
      }
      // Writing null clears the override.
      setOverrideToolchain(owner, key, null)
    }
  }

private suspend fun setDetectedToolchain(owner: HostOrRoot, key: ToolchainKey, value: ToolchainDescription?) {
  when (owner) {
    is HostOrRoot.Host -> {
      setProjectMeta(owner.getHostId(), key.key, value?.toJsonElement())
    }
    is HostOrRoot.Root -> {
      setMeta(owner.root, key.key, value?.toJsonElement(), key.getConfiguratorId())
    }
  }
}

private suspend fun setOverrideToolchain(owner: HostOrRoot, key: ToolchainKey, value: ToolchainDescription?) {
  when (owner) {
    is HostOrRoot.Host -> {
      overrideProjectMeta(owner.getHostId(), key.key, value?.toJsonElement())
    }
    is HostOrRoot.Root -> {
      overrideMeta(owner.root, key.key, value?.toJsonElement(), key.getConfiguratorId())
    }
  }
}

private fun ToolchainKey.getConfiguratorId(): ConfiguratorId? {
  // This yields a configurator only when the bind rule lists exactly one; with none, several, or
  // no rule at all, the result is null.
  return entity(ToolchainBindRuleEntity.Key, this)?.configurators?.singleOrNull()
}

/**
 * It reads the same metadata the two setters write: root-level meta for Root owners and
 * project-root meta for Host owners.
 */
private fun getToolchainMeta(owner: HostOrRoot, key: ToolchainKey): ProjectMetaEntity? {
  return when (owner) {
    is HostOrRoot.Root -> lookupMeta(owner.root, key.key)
    is HostOrRoot.Host -> lookupProjectRootMetaEntity(owner.getHostId(), key.key)
  }
}
