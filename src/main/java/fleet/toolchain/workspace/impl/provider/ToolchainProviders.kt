/*
 * Records contributed toolchain providers and turns their output into ProvidedToolchainsEntity
 * rows. A provider carries an id, a kind, a priority and a function from either a project root or
 * a host to a flow of lists. Two workers pair every provider with every root or every host.
 * providerWorker collects the matching function's flow for each pair and stores its latest list.
 */
package fleet.toolchain.workspace.impl.provider

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.common.impl.HostOrRoot
import fleet.toolchain.common.impl.ProvidedToolchainsEntity
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow

class ToolchainProviderEntity : Entity() {
  val id by Companion.id
  val kind by Companion.kind
  val priority by Companion.priority
  val provider by Companion.provider

  sealed interface Provider

  class ProjectRoot(val f: suspend (SharedProjectRootEntity) -> Flow<List<ToolchainDescription>>) : Provider

  class Host(val f: suspend (fleet.common.topology.Host) -> Flow<List<ToolchainDescription>>) : Provider

  companion object : EntityType<ToolchainProviderEntity>(::ToolchainProviderEntity) {
    val id = Attribute<ToolchainProviderEntity, ToolchainProviderId>()
    val kind = Attribute<ToolchainProviderEntity, ToolchainKind>()
    /**
     * Decides whose toolchain becomes the default. A host provider at 2 wins over a root provider
     * at 1, and a provider with an empty list is passed over.
     */
    val priority = Attribute<ToolchainProviderEntity, Int>()
    val provider = Attribute<ToolchainProviderEntity, Provider>()
  }
}

/**
 * Every provider is paired with every root, but a Host provider gives null here, so its pairs
 * store nothing.
 */
internal suspend fun projectRootBasedProviderWorker() = providerWorker(SharedProjectRootEntity, HostOrRoot::Root) { provider, root ->
  (provider as? ToolchainProviderEntity.ProjectRoot)?.f?.invoke(root)
}

internal suspend fun hostBasedProviderWorker() = providerWorker(Host, HostOrRoot::Host) { provider, host ->
  (provider as? ToolchainProviderEntity.Host)?.f?.invoke(host)
}

// Keeps the last list each provider gave for each owner, until the owner or the provider is gone.
private suspend fun <O : Entity> providerWorker(
  owners: EntityType<O>,
  owner: (O) -> HostOrRoot,
  toolchains: suspend (ToolchainProviderEntity.Provider, O) -> Flow<List<ToolchainDescription>>?,
) = launchOnEach(query { ToolchainProviderEntity.all().flatMap { p -> owners.all().map { p to it } } }) { (p, o) ->
  var provided: ProvidedToolchainsEntity? = null
  // The entity is created on the first list only. A null flow, or one that emits nothing, leaves
  // no entity, and later lists overwrite the same entity's Toolchains, empty lists included.
  try {
    toolchains(p.provider, o)?.collect { list ->
      change {
        (provided ?: ProvidedToolchainsEntity.new {
          it[ProvidedToolchainsEntity.Owner] = owner(o)
          it[ProvidedToolchainsEntity.Kind] = p.kind
          it[ProvidedToolchainsEntity.ProviderId] = p.id
        }.also { provided = it })[ProvidedToolchainsEntity.Toolchains] = list
      }
    }
    // Reached when the flow completes, e.g. flowOf, or at once when the function gave null. The
    // last list stays until the pair leaves the query; then finally deletes it, as it also does if
    // collecting throws.
    awaitCancellation()
  } finally {
    provided?.delete()
  }
}
