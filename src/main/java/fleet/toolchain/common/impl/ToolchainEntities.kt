/*
 * Defines the shared entities of toolchain binding. A bind rule names a key, a kind,
 * configurators, media types and an optional flag. An active binding ties one rule to a host or a
 * root. A provided-toolchains entity holds one provider's list for one owner and kind. HostOrRoot
 * lets one attribute hold either kind of owner, and getProvidedToolchains gathers the lists an
 * owner can use. Settings providers get ids derived from their settings key.
 */
package fleet.toolchain.common.impl

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getRequired
import fleet.api.HostId
import fleet.api.workspace.document.MediaType
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.protocol.ToolchainKind

/**
 * Both cases are data classes, so two wrappers of the same entity are equal. Owner attributes are
 * compared with == and used as keys of query results, which depends on this.
 */
sealed interface HostOrRoot {
  data class Host(val host: fleet.common.topology.Host) : HostOrRoot

  data class Root(val root: SharedProjectRootEntity) : HostOrRoot
}

/**
 * A root answers with the id of its host.
 */
fun HostOrRoot.getHostId(): HostId = when (this) {
  is HostOrRoot.Host -> host.hostId
  is HostOrRoot.Root -> root.host.hostId
}

class ToolchainBindRuleEntity : Entity() {
  val kind by Kind
  /**
   * Read through get, so a rule with no configurators gives null here.
   */
  val configurators get() = this[Configurators]

  companion object : EntityType<ToolchainBindRuleEntity>(::ToolchainBindRuleEntity) {
    val Key = Attribute<ToolchainBindRuleEntity, ToolchainKey>()
    val Kind = Attribute<ToolchainBindRuleEntity, ToolchainKind>()
    val MediaTypes = Attribute<ToolchainBindRuleEntity, Set<MediaType>>()
    val Configurators = Attribute<ToolchainBindRuleEntity, Set<ConfiguratorId>>()
    /**
     * Only true makes a rule optional; an unset value counts as required.
     */
    val Optional = Attribute<ToolchainBindRuleEntity, Boolean>()
  }
}

class ActiveToolchainBindEntity : Entity() {
  val boundEntity by BoundEntity
  val rule by Rule
  /**
   * Taken from the rule, so every binding of one rule shares one key.
   */
  val key get() = rule.getRequired(ToolchainBindRuleEntity.Key)

  companion object : EntityType<ActiveToolchainBindEntity>(::ActiveToolchainBindEntity) {
    val BoundEntity = Attribute<ActiveToolchainBindEntity, HostOrRoot>()
    val Rule = Attribute<ActiveToolchainBindEntity, ToolchainBindRuleEntity>()
  }
}

class ProvidedToolchainsEntity : Entity() {
  val owner by Owner
  val kind by Kind
  val providerId by ProviderId
  val toolchains by Toolchains

  companion object : EntityType<ProvidedToolchainsEntity>(::ProvidedToolchainsEntity) {
    val Owner = Attribute<ProvidedToolchainsEntity, HostOrRoot>()
    val Kind = Attribute<ProvidedToolchainsEntity, ToolchainKind>()
    val ProviderId = Attribute<ProvidedToolchainsEntity, ToolchainProviderId>()
    val Toolchains = Attribute<ProvidedToolchainsEntity, List<ToolchainDescription>>()
  }
}

// A root also uses the toolchains of its host, after its own.
fun getProvidedToolchains(owner: HostOrRoot, kind: ToolchainKind) =
  (if (owner is HostOrRoot.Root) listOf(owner, HostOrRoot.Host(owner.root.host)) else listOf(owner)).flatMap { o ->
    ProvidedToolchainsEntity.all().filter { it.owner == o && it.kind == kind }
  }

/**
 * Each settings key gives its own id, e.g. key id jdk.home gives settings:jdk.home.
 */
fun getToolchainProviderId(settingsKey: SettingsKey<*>) = ToolchainProviderId("settings:${settingsKey.id}")

/**
 * Records the toolchain key that a notification is about.
 */
class SharedInvalidToolchainSettingNotificationEntity : Entity() {
  var toolchainKey by ToolchainKeyAttr

  companion object : EntityType<SharedInvalidToolchainSettingNotificationEntity>(::SharedInvalidToolchainSettingNotificationEntity) {
    val ToolchainKeyAttr = Attribute<SharedInvalidToolchainSettingNotificationEntity, ToolchainKey>()
  }
}
