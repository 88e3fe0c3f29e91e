// Stands in for the host editor's file system model (fleet.common.fs): configurator ids and project roots open on a host.
package fleet.common.fs

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.topology.Host
import fleet.kernel.Durable
import java.util.UUID

data class ConfiguratorId(val id: String)

class SharedProjectRootEntity : Entity() {
  val fileAddress by FileAddress
  val host by HostAttr

  companion object : EntityType<SharedProjectRootEntity>(::SharedProjectRootEntity) {
    val FileAddress = Attribute<SharedProjectRootEntity, String>()
    val HostAttr = Attribute<SharedProjectRootEntity, Host>()

    fun open(host: Host, path: String) = new {
      it[FileAddress] = path
      it[HostAttr] = host
      it[Durable.Id] = UUID.randomUUID()
    }
  }
}
