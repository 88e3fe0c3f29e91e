/*
 * Plugin that registers the toolchain entity types and starts the background workers. The workers
 * handle active bindings, toolchain providers (per project root and per host), default toolchains
 * and missing toolchains.
 */
package fleet.toolchain.workspace.impl

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.impl.ActiveToolchainBindEntity
import fleet.toolchain.common.impl.ProvidedToolchainsEntity
import fleet.toolchain.common.impl.ToolchainBindRuleEntity
import fleet.toolchain.workspace.impl.binding.activeBindingsWorker
import fleet.toolchain.workspace.impl.binding.defaultToolchainWorker
import fleet.toolchain.workspace.impl.binding.missingToolchainWorker
import fleet.toolchain.workspace.impl.provider.hostBasedProviderWorker
import fleet.toolchain.workspace.impl.provider.projectRootBasedProviderWorker

class ToolchainWorkspacePlugin : Plugin<Unit> {
  /**
   * The companion object is this plugin's key, returned by the key property below.
   */
  companion object : Plugin.Key<Unit>

  override val key = ToolchainWorkspacePlugin

  override fun ContributionScope.load(
    pluginScope: PluginScope
  ) {
    // Entity types are registered first and workers are started only afterwards.
    register(ToolchainBindRuleEntity)
    register(ActiveToolchainBindEntity)
    register(ProvidedToolchainsEntity)
    register(SharedRuntimeEntity)

    // Each worker call starts its own worker.
    worker { activeBindingsWorker() }

    worker { projectRootBasedProviderWorker() }
    worker { hostBasedProviderWorker() }

    worker { defaultToolchainWorker() }
    worker { missingToolchainWorker() }
  }
}
