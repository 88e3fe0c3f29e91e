/*
 * Records toolchain binding rules as shared database entities through a contribution-point DSL.
 * bindToolchain looks up the rule for a key inside a shared block, or creates it if there is none.
 * It then hands the caller a builder whose calls attach media types, configurators, the optional
 * flag or condition entities to that rule. Conditions are stored as separate entities that point
 * back at the rule, not as an attribute of it.
 */
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.api.workspace.document.MediaType
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.shared
import fleet.toolchain.common.impl.ToolchainBindRuleEntity
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.workspace.impl.binding.ToolchainBindConditionEntity

@ContributionPoint
fun ContributionScope.bindToolchain(
  key: ToolchainKey,
  kind: ToolchainKind,
  builder: ToolchainBindingBuilder.() -> Unit,
) {
  // Reuse the rule already bound to this key, as long as it was bound with the same kind
  val bindingEntity = shared {
    // The key lookup returns null when nothing is bound yet, which falls through to creating a new
    // rule with this key and kind.
    ToolchainBindRuleEntity.Key.entity(key)?.also {
      // Binding one key twice with different kinds throws IllegalArgumentException from require.
      require(it.kind == kind) { "Cannot bind '$kind' with key '$key', key is already bound with '${it.kind}'" }
    } ?: ToolchainBindRuleEntity.new { e ->
      e[ToolchainBindRuleEntity.Key] = key
      e[ToolchainBindRuleEntity.Kind] = kind
    }
  }
  builder(object : ToolchainBindingBuilder {
    override fun mediaType(mediaType: MediaType) {
      // Repeated calls add more values, so one rule can collect several media types.
      bindingEntity add ToolchainBindRuleEntity.MediaTypes to mediaType
    }

    override fun configurator(configuratorId: ConfiguratorId) {
      bindingEntity add ToolchainBindRuleEntity.Configurators to configuratorId
    }

    override fun optional() {
      bindingEntity set ToolchainBindRuleEntity.Optional to true
    }

    // Every call creates another condition entity for this rule, so a rule can carry any number of
    // conditions.
    override fun condition(condition: (SharedProjectRootEntity, HostId) -> Boolean) {
      ToolchainBindConditionEntity.new {
        it[ToolchainBindConditionEntity.Rule] = bindingEntity
        it[ToolchainBindConditionEntity.Condition] = condition
      }
    }
  })
}

interface ToolchainBindingBuilder {
  fun mediaType(mediaType: MediaType)

  fun configurator(configuratorId: ConfiguratorId)

  fun optional()

  fun condition(condition: (SharedProjectRootEntity, HostId) -> Boolean)
}
