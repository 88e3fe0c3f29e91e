// Stands in for the host editor's kernel (fleet.kernel): changes, durable ids and reads that follow the database.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object Durable {
  val Id = Attribute<Entity, UUID>()
  val StorageKeyAttr = Attribute<Entity, String>()
}

object Kernel {
  fun changeAsync(f: ChangeScope.() -> Unit) = ChangeScope().f()
}

fun kernel() = Kernel

suspend fun <T> change(f: ChangeScope.() -> T) = ChangeScope().f()

fun <T> ChangeScope.shared(f: ChangeScope.() -> T) = f()

fun <T> queryAsFlow(f: () -> T) = Db.version.map { f() }.distinctUntilChanged()

suspend fun waitFor(condition: () -> Boolean) {
  Db.version.first { condition() }
}

// Runs f until it ends or one of the entities is deleted.
suspend fun <T> withEntities(vararg entities: Entity, f: suspend CoroutineScope.() -> T) = coroutineScope {
  val watch = launch {
    waitFor { entities.any { !it.exists } }
    this@coroutineScope.cancel()
  }
  f().also { watch.cancel() }
}
