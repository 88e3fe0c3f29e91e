/*
 * Stores runtime lists for a project root in shared SharedRuntimeEntity records, and raises or
 * clears a smart mode problem depending on whether a meta value for that root is set. Runtime
 * records are keyed in providerIndexAttr by a triple of the root's Durable id, the runtime kind
 * and the provider id, which the create, lookup and worker functions all build the same way. The
 * worker first waits until a record exists for every listed provider, then follows the meta value
 * through isMetaValueNull, creating the problem when it is empty and deleting it otherwise. When
 * the worker stops, its finally block deletes the problem again.
 */
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.kernel
import fleet.kernel.queryAsFlow
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.kernel.withEntities
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.plugins.smartMode.common.SmartModeProblemDomain
import fleet.plugins.smartMode.common.SmartModeProblemId
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.deleteSmartModeProblemEntity
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import fleet.util.logging.KLoggers
import fleet.util.openmap.SerializableOpenMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

/**
 * Pause after the meta value is seen empty and before smart mode is awaited and the problem is
 * raised.
 */
private val NO_RUNTIME_TIMEOUT_DOUBLE_CHECK = 3.toDuration(DurationUnit.SECONDS)

@Deprecated("Part of old runtime API. Use ContributionScope.*RuntimeProvider instead")
fun ChangeScope.createOrUpdateSharedRuntimeEntity(
  projectRoot: SharedProjectRootEntity,
  runtimes: List<ToolchainDescription>,
  runtimeProviderId: ToolchainProviderId,
  runtimeKind: ToolchainKind
) {
  // Triple order is root id, kind, provider; lookupSharedRuntimeEntityOrNull and the worker build
  // keys in the same order, so changing it here breaks both.
  val indexKey = Triple(projectRoot.getRequired(Durable.Id), runtimeKind, runtimeProviderId)
  // If an entity exists for this key, only its runtime list is replaced; kind, provider, root and
  // storage key keep their values from creation.
  when (val runtime = entity(SharedRuntimeEntity.providerIndexAttr, indexKey)) {
    null -> shared {
      SharedRuntimeEntity.new {
        it[SharedRuntimeEntity.runtimesAttr] = runtimes
        it[SharedRuntimeEntity.kindAttr] = runtimeKind
        it[SharedRuntimeEntity.providerIdAttr] = runtimeProviderId
        it[SharedRuntimeEntity.sharedProjectRootEntityAttr] = projectRoot
        // Copies the root's storage key, which may be absent because it is read with getOptional.
        it[Durable.StorageKeyAttr] = projectRoot.getOptional(Durable.StorageKeyAttr)
        it[SharedRuntimeEntity.providerIndexAttr] = indexKey
        // Second index keyed by root and kind only, so records of one kind can be found whatever
        // their provider.
        it[SharedRuntimeEntity.kindIndexAttr] =
          Pair(projectRoot.getRequired(Durable.Id), runtimeKind)
      }
    }
    else -> {
      runtime.runtimes = runtimes
    }
  }
}

@Deprecated("Part of old runtime API. Use ContributionScope.*RuntimeProvider instead")
fun lookupSharedRuntimeEntityOrNull(
  projectRoot: SharedProjectRootEntity,
  runtimeProviderId: ToolchainProviderId,
  runtimeKind: ToolchainKind
) =
  entity(
    SharedRuntimeEntity.providerIndexAttr,
    Triple(projectRoot.getRequired(Durable.Id), runtimeKind, runtimeProviderId)
  )

@Deprecated("Part of old runtime API. Use ContributionScope.*RuntimeProvider instead")
suspend fun runtimeConfigurationProblemWorker(
  sharedProjectRootEntity: SharedProjectRootEntity,
  metaKey: String,
  runtimeKind: ToolchainKind,
  problemId: SmartModeProblemId,
  runtimeProviderKeys: Array<ToolchainProviderId>,
  problemDataBuilder: () -> SerializableOpenMap<SmartModeProblemDomain>,
) = withEntities(sharedProjectRootEntity) {
  // Kernel and uid are captured before the try so the finally block can schedule the deletion
  // without reading the entity again.
  val kernel = kernel()
  val sharedProjectRootEntityUid = sharedProjectRootEntity.getRequired(Durable.Id)
  try {
    // wait existence of interpreters, after that create the smart mode problem if needed
    // or else, cancel existing problem
    runtimeProviderKeys
      .map { Triple(sharedProjectRootEntity.getRequired(Durable.Id), runtimeKind, it) }
      .let { indices ->
        queryAsFlow {
          // True only once every provider has a record; with an empty provider array, all returns
          // true, so watching starts at once.
          indices.all { entity(SharedRuntimeEntity.providerIndexAttr, it) != null }
        }
      }
      .filter { it }
      .collectLatest {
        // find smart mode problem from meta and show it if and only if there is no value in meta
        query {
            // A missing meta, or one whose base and overridden values are both null, counts as no
            // value.
            isMetaValueNull(sharedProjectRootEntity, metaKey)
          }
          .collect { noValue ->
            if (log.isDebugEnabled())
              log.debug(
                "Got new value $noValue for meta key $metaKey and ${sharedProjectRootEntity.fileAddress}"
              )
            if (noValue) {
              // may also be waiting for smart mode
              delay(NO_RUNTIME_TIMEOUT_DOUBLE_CHECK)
              // Suspends until smart mode is RUNNING, so the problem is only raised while smart
              // mode runs.
              waitFor {
                smartModeState() == SmartModeState.RUNNING
              }
              if (log.isDebugEnabled()) log.debug("Meta is null for meta key $metaKey")
              // this handles the case when the runtime was not found
              change {
                shared {
                  createOrUpdateSmartModeProblemEntity(
                    problemId = problemId,
                    provider = sharedProjectRootEntity,
                    severity = SmartModeProblemSeverity.Error,
                    problemData = problemDataBuilder()
                  )
                }
              }
            } else {
              // A set value removes the problem that an earlier empty value raised for this id and
              // root.
              change {
                if (log.isDebugEnabled()) log.debug("Interpreter found, an existing problem")
                shared {
                  deleteSmartModeProblemEntity(
                    problemId = problemId,
                    providerUid = sharedProjectRootEntityUid
                  )
                }
              }
            }
          }
      }
  } finally {
    // executes after cancellation
    if (log.isDebugEnabled()) log.debug("exiting runtime configuration problem worker")
    // Runs on normal exit and on cancellation, so a problem raised by this worker is removed when
    // it stops.
    kernel.changeAsync {
      if (log.isDebugEnabled())
        log.debug("End serving, removing existing problems")
      shared {
        deleteSmartModeProblemEntity(
          problemId = problemId,
          providerUid = sharedProjectRootEntityUid
        )
      }
    }
  }
}

/**
 * For example, a meta with a null base value and a set overridden value gives false, while a root
 * with no meta at all gives true.
 */
internal fun isMetaValueNull(sharedProjectRootEntity: SharedProjectRootEntity, metaKey: String) =
  lookupSharedProjectRootMeta<Any>(sharedProjectRootEntity, metaKey)
    ?.let { it.baseValue == null && it.overriddenValue == null } ?: true

/**
 * Created on first use, so the logger is built only when the worker or a debug check needs it.
 */
private val log by lazy { KLoggers.logger {} }
