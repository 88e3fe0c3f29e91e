// Stands in for the host editor's project meta (fleet.common.project): a base and an overridden value per owner and key.
package fleet.common.project

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.serialization.json.JsonElement

class ProjectMetaEntity : Entity() {
  val baseValue by Base
  val overriddenValue by Overridden
  val configurator by Configurator

  companion object : EntityType<ProjectMetaEntity>(::ProjectMetaEntity) {
    val Owner = Attribute<ProjectMetaEntity, Any>()
    val Key = Attribute<ProjectMetaEntity, String>()
    val Base = Attribute<ProjectMetaEntity, JsonElement?>()
    val Overridden = Attribute<ProjectMetaEntity, JsonElement?>()
    val Configurator = Attribute<ProjectMetaEntity, ConfiguratorId?>()

    // The owner is a project root or a host id.
    fun lookup(owner: Any, key: String) = all().firstOrNull { it[Owner] == owner && it[Key] == key }

    fun write(owner: Any, key: String, attribute: Attribute<ProjectMetaEntity, JsonElement?>, value: JsonElement?, configurator: ConfiguratorId? = null) {
      val meta = lookup(owner, key) ?: new { it[Owner] = owner; it[Key] = key }
      meta[attribute] = value
      meta[Configurator] = configurator
    }
  }
}

fun lookupMeta(root: SharedProjectRootEntity, key: String) = ProjectMetaEntity.lookup(root, key)

fun <T> lookupSharedProjectRootMeta(root: SharedProjectRootEntity, key: String) = ProjectMetaEntity.lookup(root, key)

fun lookupProjectRootMetaEntity(hostId: HostId, key: String) = ProjectMetaEntity.lookup(hostId, key)

fun setMeta(root: SharedProjectRootEntity, key: String, value: JsonElement?, configurator: ConfiguratorId?) =
  ProjectMetaEntity.write(root, key, ProjectMetaEntity.Base, value, configurator)

fun overrideMeta(root: SharedProjectRootEntity, key: String, value: JsonElement?, configurator: ConfiguratorId?) =
  ProjectMetaEntity.write(root, key, ProjectMetaEntity.Overridden, value, configurator)

fun setProjectMeta(hostId: HostId, key: String, value: JsonElement?) = ProjectMetaEntity.write(hostId, key, ProjectMetaEntity.Base, value)

fun overrideProjectMeta(hostId: HostId, key: String, value: JsonElement?) = ProjectMetaEntity.write(hostId, key, ProjectMetaEntity.Overridden, value)
