// The host's part of a start: loads the plug-in, contributes as another plug-in would, opens each argument as a project root.
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.lookupMeta
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.setSmartModeState
import fleet.common.topology.Host
import fleet.kernel.plugins.contribute
import fleet.kernel.plugins.loadPlugin
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKey
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.protocol.toToolchainDescriptor
import fleet.toolchain.workspace.api.bindToolchain
import fleet.toolchain.workspace.api.hostToolchainProvider
import fleet.toolchain.workspace.api.projectToolchainProvider
import fleet.toolchain.workspace.impl.ToolchainWorkspacePlugin
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Lists the subdirectories of dir sorted by name, one description per path. A null dir, or one for
 * which listFiles gives null (not a directory, or an I/O error), gives an empty list. With jdk-21
 * and jdk-17 inside, jdk-17 comes first.
 */
fun folders(dir: File?) = dir?.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }.map { ToolchainDescription(it.path) }

fun main(args: Array<String>) = runBlocking {
  // Kept as a job so it can be cancelled at the end, because runBlocking waits for its children
  // before returning.
  val plugin = launch { loadPlugin(ToolchainWorkspacePlugin()) }
  val kind = ToolchainKind("jdk")
  val key = ToolchainKey("jdk")
  contribute {
    // Offers each root the folders under its own .toolchains directory, at priority 1.
    projectToolchainProvider(ToolchainProviderId("project"), kind, 1) { flowOf(folders(File(it.fileAddress, ".toolchains"))) }
    // Offers the host the folders of the directory named by TOOLCHAINS. When the variable is
    // unset, the list is empty.
    hostToolchainProvider(ToolchainProviderId("host"), kind) { flowOf(folders(System.getenv("TOOLCHAINS")?.let(::File))) }
    // Only roots that are existing directories get this binding, so a missing path prints the
    // fallback text below.
    bindToolchain(key, kind) { condition { root, _ -> File(root.fileAddress).isDirectory } }
  }
  val host = Host.new { it[Host.HostIdAttr] = HostId("local") }
  val roots = args.map { SharedProjectRootEntity.open(host, File(it).absolutePath) }
  setSmartModeState(SmartModeState.RUNNING)
  // Results are read once, after this fixed wait.
  delay(5.seconds)
  for (root in roots) {
    // The root's meta under the key holds the chosen toolchain as JSON. No meta, or no base value,
    // prints the fallback.
    val toolchain = lookupMeta(root, key.key)?.baseValue?.toToolchainDescriptor()?.path ?: "no toolchain bound"
    // The first entity whose Provider attribute is this root supplies the problem id shown after
    // the path.
    val problem = entity(SmartModeProblemEntity.Provider, root)?.let { " (problem: ${it.problemId.id})" } ?: ""
    println("${root.fileAddress}: $toolchain$problem")
  }
  plugin.cancel()
}
