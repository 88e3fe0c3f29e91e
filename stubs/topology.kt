// Stands in for the host editor's topology (fleet.common.topology): the hosts of a workspace.
package fleet.common.topology

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId

class Host : Entity() {
  val hostId by HostIdAttr

  companion object : EntityType<Host>(::Host) {
    val HostIdAttr = Attribute<Host, HostId>()
  }
}
