/*
 * Holds the older runtime API's record: one list of runtime descriptions per project root,
 * toolchain kind and provider id, each kept in its own attribute.
 */
package fleet.toolchain.common.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.fs.SharedProjectRootEntity
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import java.util.UUID

data class ToolchainProviderId(val id: String)

class SharedRuntimeEntity : Entity() {
  var runtimes by runtimesAttr

  companion object : EntityType<SharedRuntimeEntity>(::SharedRuntimeEntity) {
    val runtimesAttr = Attribute<SharedRuntimeEntity, List<ToolchainDescription>>()
    val kindAttr = Attribute<SharedRuntimeEntity, ToolchainKind>()
    val providerIdAttr = Attribute<SharedRuntimeEntity, ToolchainProviderId>()
    val sharedProjectRootEntityAttr = Attribute<SharedRuntimeEntity, SharedProjectRootEntity>()
    /**
     * The index attributes pack a UUID with the kind, and also with the provider id, into one
     * value, so a single equality match on one attribute can find the entity.
     */
    val providerIndexAttr = Attribute<SharedRuntimeEntity, Triple<UUID, ToolchainKind, ToolchainProviderId>>()
    val kindIndexAttr = Attribute<SharedRuntimeEntity, Pair<UUID, ToolchainKind>>()
  }
}
