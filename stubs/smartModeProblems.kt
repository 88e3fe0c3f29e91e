// Stands in for the host editor's smart mode problems (fleet.plugins.smartMode.common), kept as entities.
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.Durable
import fleet.util.openmap.SerializableOpenMap
import java.util.UUID

interface SmartModeProblemDomain

data class SmartModeProblemId(val id: String)

enum class SmartModeProblemSeverity { Warning, Error }

class SmartModeProblemEntity : Entity() {
  val problemId by Id
  val provider by Provider

  companion object : EntityType<SmartModeProblemEntity>(::SmartModeProblemEntity) {
    val Id = Attribute<SmartModeProblemEntity, SmartModeProblemId>()
    val Provider = Attribute<SmartModeProblemEntity, Entity>()
    val Severity = Attribute<SmartModeProblemEntity, SmartModeProblemSeverity>()
    val Data = Attribute<SmartModeProblemEntity, SerializableOpenMap<SmartModeProblemDomain>>()

    fun lookup(problemId: SmartModeProblemId, providerUid: UUID) =
      all().firstOrNull { it.problemId == problemId && it.provider[Durable.Id] == providerUid }
  }
}

fun ChangeScope.createOrUpdateSmartModeProblemEntity(
  problemId: SmartModeProblemId,
  provider: Entity,
  severity: SmartModeProblemSeverity,
  problemData: SerializableOpenMap<SmartModeProblemDomain>,
) {
  val problem = SmartModeProblemEntity.lookup(problemId, provider[Durable.Id]!!)
    ?: SmartModeProblemEntity.new { it[SmartModeProblemEntity.Id] = problemId; it[SmartModeProblemEntity.Provider] = provider }
  problem[SmartModeProblemEntity.Severity] = severity
  problem[SmartModeProblemEntity.Data] = problemData
}

fun ChangeScope.deleteSmartModeProblemEntity(problemId: SmartModeProblemId, providerUid: UUID) {
  SmartModeProblemEntity.lookup(problemId, providerUid)?.delete()
}
