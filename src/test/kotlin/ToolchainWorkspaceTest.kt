/*
 * Tests the toolchain workspace plugin end to end on the in-memory entity database. Contributions
 * register providers and bind rules, roots are opened, and each test waits on the database until
 * the expected meta, bindings, problems or notifications appear. Every test but the first goes
 * through hostTest. hostTest gives a fresh database, running smart mode, a loaded plugin and a
 * host with id local, and it bounds the body by 20 seconds.
 */
@file:Suppress("DEPRECATION")

import com.jetbrains.rhizomedb.Db
import fleet.api.HostId
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.ProjectMetaEntity
import fleet.common.project.lookupMeta
import fleet.common.project.lookupProjectRootMetaEntity
import fleet.common.project.overrideMeta
import fleet.common.project.setMeta
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.setSettingOnHost
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.setSmartModeState
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.plugins.contribute
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.common.SmartModeProblemId
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.common.impl.ActiveToolchainBindEntity
import fleet.toolchain.common.impl.HostOrRoot
import fleet.toolchain.common.impl.SharedInvalidToolchainSettingNotificationEntity
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.protocol.isFromSettings
import fleet.toolchain.protocol.toJsonElement
import fleet.toolchain.protocol.toToolchainDescriptor
import fleet.toolchain.protocol.withFromSettings
import fleet.toolchain.workspace.api.bindToolchain
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity
import fleet.toolchain.workspace.api.hostToolchainProvider
import fleet.toolchain.workspace.api.lookupSharedRuntimeEntityOrNull
import fleet.toolchain.workspace.api.projectToolchainProvider
import fleet.toolchain.workspace.api.runtimeConfigurationProblemWorker
import fleet.toolchain.workspace.api.settingToolchainProvider
import fleet.toolchain.workspace.impl.ToolchainWorkspacePlugin
import fleet.util.openmap.SerializableOpenMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive

class ToolchainWorkspaceTest {
  /**
   * Kind and key share the id jdk, which is also the text inside the expected problem id
   * missing-toolchain:jdk.
   */
  private val kind = ToolchainKind("jdk")
  private val key = ToolchainKey("jdk")

  private fun toolchains(vararg paths: String) = paths.map { ToolchainDescription(it) }

  /**
   * Gives the path of the base value only. It is null when there is no meta or no base value,
   * whatever the override holds.
   */
  private fun path(meta: ProjectMetaEntity?) = meta?.baseValue?.toToolchainDescriptor()?.path

  private fun hostTest(body: suspend CoroutineScope.(Host) -> Unit) = runBlocking {
    // Db is one process-wide object, so entities from an earlier test would otherwise feed this
    // test's queries.
    Db.entities.clear()
    setSmartModeState(SmartModeState.RUNNING)
    val plugin = launch { loadPlugin(ToolchainWorkspacePlugin()) }
    // waitFor returns only once its condition holds. The timeout turns a condition that never
    // holds into a failure instead of a hang.
    withTimeout(20.seconds) { body(Host.new { it[Host.HostIdAttr] = HostId("local") }) }
    // runBlocking waits for its children, so the plugin's coroutine must be cancelled for the test
    // to end.
    plugin.cancel()
  }

  /**
   * main builds its own host and loads the plugin, so this test clears the database itself instead
   * of using hostTest. With jdk-21 and jdk-17 under .toolchains, sorting puts jdk-17 first. The
   * missing path is not a directory, so it fails the bind condition and prints the fallback.
   */
  @Test
  fun `the example prints each root's default toolchain`() {
    Db.entities.clear()
    val dir = createTempDirectory().toFile()
    listOf("jdk-21", "jdk-17").forEach { File(dir, ".toolchains/$it").mkdirs() }
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Output is captured, and System.out is restored in finally even when main throws.
    System.setOut(PrintStream(out))
    try { main(arrayOf(dir.path, "$dir/missing")) } finally { System.setOut(stdout) }
    assertEquals("$dir: $dir/.toolchains/jdk-17\n$dir/missing: no toolchain bound\n", out.toString())
  }

  /**
   * The priorities are: low unset, high 1 and host 2. The host list wins for both the root and the
   * host-level meta, giving /h/1. Once the host list is empty, the root falls back to /a/high and
   * the host meta is left with no base value.
   */
  @Test
  fun `defaults follow provider priority over a root and its host`() = hostTest { host ->
    val hostToolchains = MutableStateFlow(toolchains("/h/1", "/h/2"))
    contribute {
      projectToolchainProvider(ToolchainProviderId("low"), kind) { flowOf(toolchains("${it.fileAddress}/low")) }
      projectToolchainProvider(ToolchainProviderId("high"), kind, 1) { flowOf(toolchains("${it.fileAddress}/high")) }
      hostToolchainProvider(ToolchainProviderId("host"), kind, 2) { hostToolchains }
      bindToolchain(key, kind) {}
    }
    val root = SharedProjectRootEntity.open(host, "/a")
    waitFor { path(lookupMeta(root, key.key)) == "/h/1" && path(lookupProjectRootMetaEntity(host.hostId, key.key)) == "/h/1" }
    hostToolchains.value = emptyList()
    waitFor { path(lookupMeta(root, key.key)) == "/a/high" && lookupProjectRootMetaEntity(host.hostId, key.key)?.baseValue == null }
  }

  /**
   * The key's default /s/1 is the first toolchain, and after the host setting changes to /s/2 the
   * meta follows, carrying the from-settings marker. A key also allowed at workspace level is
   * refused when contributed.
   */
  @Test
  fun `setting provider follows the host setting`() = hostTest { host ->
    val setting = SettingsKey("jdk.home", "/s/1")
    contribute {
      settingToolchainProvider(kind, setting) { _, home -> toolchains(home) }
      bindToolchain(key, kind) {}
    }
    val root = SharedProjectRootEntity.open(host, "/a")
    waitFor { path(lookupMeta(root, key.key)) == "/s/1" }
    setSettingOnHost(host.hostId, setting, "/s/2")
    waitFor { path(lookupMeta(root, key.key)) == "/s/2" }
    assertTrue(lookupMeta(root, key.key)!!.baseValue!!.toToolchainDescriptor().properties.isFromSettings())
    val shared = SettingsKey("shared", "", setOf(SettingsLocation.HOST, SettingsLocation.WORKSPACE))
    assertFailsWith<IllegalArgumentException> { contribute { settingToolchainProvider(kind, shared) { _, _ -> emptyList() } } }
  }

  /**
   * Two rules for one key and kind combine: the configurator of one and the condition of the other
   * both apply to /a. /skip fails the condition and gets no active binding, and binding the same
   * key to another kind is refused while contributing.
   */
  @Test
  fun `bind rules gather conditions and configurators under one kind`() = hostTest { host ->
    contribute {
      projectToolchainProvider(ToolchainProviderId("p"), kind) { flowOf(toolchains("${it.fileAddress}/1")) }
      bindToolchain(key, kind) { configurator(ConfiguratorId("c")) }
      bindToolchain(key, kind) { condition { root, hostId -> root.fileAddress != "/skip" && hostId == host.hostId } }
      assertFailsWith<IllegalArgumentException> { bindToolchain(key, ToolchainKind("other")) {} }
    }
    val bound = SharedProjectRootEntity.open(host, "/a")
    val skipped = SharedProjectRootEntity.open(host, "/skip")
    waitFor { lookupMeta(bound, key.key)?.configurator == ConfiguratorId("c") }
    assertEquals("/a/1", path(lookupMeta(bound, key.key)))
    assertTrue(ActiveToolchainBindEntity.all().none { it.boundEntity == HostOrRoot.Root(skipped) })
  }

  /**
   * Each root gets an override /gone that no provider offers, so the override is cleared and a
   * base value appears. The notification count accumulates over the loop: 0 after the
   * settings-marked root and 1 after /user.
   */
  @Test
  fun `an override no longer provided is cleared, with a notification unless from settings`() = hostTest { host ->
    contribute {
      projectToolchainProvider(ToolchainProviderId("p"), kind) { flowOf(toolchains("/known")) }
      bindToolchain(key, kind) {}
    }
    val gone = ToolchainDescription("/gone")
    for ((path, notifications) in listOf("/settings" to 0, "/user" to 1)) {
      val root = SharedProjectRootEntity.open(host, path)
      val fromSettings = gone.copy(properties = gone.properties.withFromSettings(path == "/settings"))
      overrideMeta(root, key.key, fromSettings.toJsonElement(), null)
      waitFor { lookupMeta(root, key.key)?.let { it.baseValue != null && it.overriddenValue == null } == true }
      assertEquals(notifications, SharedInvalidToolchainSettingNotificationEntity.all().size)
    }
  }

  /**
   * The provider starts with an empty list, so the required jdk binding has a problem while the
   * optional one has none. When /a/1 arrives, the problem goes.
   */
  @Test
  fun `a required binding without a toolchain has a problem until one is provided`() = hostTest { host ->
    val provided = MutableStateFlow(toolchains())
    contribute {
      projectToolchainProvider(ToolchainProviderId("p"), kind) { provided }
      bindToolchain(key, kind) {}
      bindToolchain(ToolchainKey("optional"), kind) { optional() }
    }
    SharedProjectRootEntity.open(host, "/a")
    waitFor { SmartModeProblemEntity.all().isNotEmpty() }
    assertEquals(listOf(SmartModeProblemId("missing-toolchain:jdk")), SmartModeProblemEntity.all().map { it.problemId })
    provided.value = toolchains("/a/1")
    waitFor { SmartModeProblemEntity.all().isEmpty() }
  }

  /**
   * A second write for the same root, id and kind replaces the runtimes instead of adding an
   * entity. Another provider id finds nothing.
   */
  @Test
  fun `old runtime API keeps one entity per root, kind and provider`() = hostTest { host ->
    val root = SharedProjectRootEntity.open(host, "/a")
    val id = ToolchainProviderId("old")
    change { createOrUpdateSharedRuntimeEntity(root, toolchains("/1"), id, kind) }
    change { createOrUpdateSharedRuntimeEntity(root, toolchains("/2"), id, kind) }
    assertEquals(1, SharedRuntimeEntity.all().size)
    assertEquals(toolchains("/2"), lookupSharedRuntimeEntityOrNull(root, id, kind)?.runtimes)
    assertNull(lookupSharedRuntimeEntityOrNull(root, ToolchainProviderId("other"), kind))
  }

  /**
   * No problem appears while provider old has reported nothing, even after 3.5 seconds. Once it
   * reports, even with an empty list, the unset meta raises the problem, and setting the meta
   * clears it.
   */
  @Test
  fun `runtime problem waits for every provider and goes once the meta is set`() = hostTest { host ->
    val root = SharedProjectRootEntity.open(host, "/a")
    val id = ToolchainProviderId("old")
    val worker = launch { runtimeConfigurationProblemWorker(root, "meta", kind, SmartModeProblemId("p"), arrayOf(id)) { SerializableOpenMap() } }
    delay(3.5.seconds)
    assertTrue(SmartModeProblemEntity.all().isEmpty())
    change { createOrUpdateSharedRuntimeEntity(root, emptyList(), id, kind) }
    waitFor { SmartModeProblemEntity.all().isNotEmpty() }
    setMeta(root, "meta", JsonPrimitive("x"), null)
    waitFor { SmartModeProblemEntity.all().isEmpty() }
    // The worker runs in the body's scope, which withTimeout waits for, so it must be cancelled.
    worker.cancel()
  }
}
