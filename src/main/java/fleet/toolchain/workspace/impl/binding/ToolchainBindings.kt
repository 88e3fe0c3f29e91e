/*
 * Keeps bindings in step with the bind rules. Condition entities attach predicates to a rule.
 * activeBindingsWorker holds one ActiveToolchainBindEntity per qualifying rule and owner pair, and
 * missingToolchainWorker runs a problem worker for each required binding on a root. Both rely on
 * launchOnEach, which starts work when an element enters the query and cancels it when the element
 * leaves.
 */
package fleet.toolchain.workspace.impl.binding

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.plugins.smartMode.common.SmartModeProblemId
import fleet.toolchain.common.impl.ActiveToolchainBindEntity
import fleet.toolchain.common.impl.HostOrRoot
import fleet.toolchain.common.impl.ToolchainBindRuleEntity
import fleet.toolchain.workspace.api.runtimeConfigurationProblemWorker
import fleet.util.openmap.SerializableOpenMap
import kotlinx.coroutines.awaitCancellation

class ToolchainBindConditionEntity : Entity() {
  val rule by Rule
  val condition by Condition

  companion object : EntityType<ToolchainBindConditionEntity>(::ToolchainBindConditionEntity) {
    val Rule = Attribute<ToolchainBindConditionEntity, ToolchainBindRuleEntity>()
    /**
     * The predicate receives the root and the id of that root's host.
     */
    val Condition = Attribute<ToolchainBindConditionEntity, (SharedProjectRootEntity, HostId) -> Boolean>()
  }
}

// Every rule binds on every host, and on every root whose conditions all hold.
internal suspend fun activeBindingsWorker() = launchOnEach(query {
  // A rule with no condition entities binds every root, since all on an empty list is true.
  ToolchainBindRuleEntity.all().flatMap { rule ->
    val conditions = ToolchainBindConditionEntity.all().filter { it.rule == rule }
    Host.all().map { rule to HostOrRoot.Host(it) } + SharedProjectRootEntity.all()
      .filter { root -> conditions.all { it.condition(root, root.host.hostId) } }
      .map { rule to HostOrRoot.Root(it) }
  }
}) { (rule, owner) ->
  val binding = change {
    ActiveToolchainBindEntity.new {
      it[ActiveToolchainBindEntity.Rule] = rule
      it[ActiveToolchainBindEntity.BoundEntity] = owner
    }
  }
  try {
    // The binding lives exactly as long as its pair stays in the query. Cancellation ends this
    // wait, and finally deletes the entity.
    awaitCancellation()
  } finally {
    binding.delete()
  }
}

/**
 * For each required root binding, reports the problem missing-toolchain:<key> (e.g.
 * missing-toolchain:jdk) through the problem worker. The meta key is the key's string and the kind
 * is the rule's kind, and it passes an empty array of provider ids.
 */
internal suspend fun missingToolchainWorker() = launchOnEach(query {
  ActiveToolchainBindEntity.all().filter { it.boundEntity is HostOrRoot.Root && it.rule[ToolchainBindRuleEntity.Optional] != true }
}) { binding ->
  @Suppress("DEPRECATION")
  runtimeConfigurationProblemWorker(
    (binding.boundEntity as HostOrRoot.Root).root,
    binding.key.key,
    binding.rule.kind,
    SmartModeProblemId("missing-toolchain:${binding.key.key}"),
    emptyArray(),
  ) { SerializableOpenMap() }
}
