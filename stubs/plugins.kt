// Stands in for the host editor's plug-in loader (fleet.kernel.plugins): contributions and workers.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

annotation class ContributionPoint

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

class ContributionScope(val pluginScope: PluginScope) : ChangeScope() {
  // Entity types need no schema in memory.
  fun register(type: EntityType<*>) = Unit

  fun <E : Entity> new(type: EntityType<E>, init: E.(E) -> Unit) = type.new(init)
}

fun ContributionScope.worker(f: suspend CoroutineScope.() -> Unit) {
  pluginScope.launch(block = f)
}

fun CoroutineScope.contribute(f: ContributionScope.() -> Unit) = ContributionScope(PluginScope(this)).f()

// Workers run as children of this scope.
fun CoroutineScope.loadPlugin(plugin: Plugin<*>) = contribute { with(plugin) { load(pluginScope) } }
