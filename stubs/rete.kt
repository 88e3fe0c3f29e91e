// Stands in for the host editor's reactive queries (fleet.kernel.rete): a query is read again after every change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

fun interface Query<T> { fun read(): T }

fun <T> query(f: () -> T) = Query(f)

suspend fun <T> Query<T>.collect(f: suspend (T) -> Unit) = queryAsFlow(::read).collect { f(it) }

fun <A, B> Query<A>.product(other: Query<B>) = Query { read() to other.read() }

fun <E : Entity> EntityType<E>.each() = Query { all() }

// One coroutine per element of the query, cancelled when the element leaves it.
suspend fun <T> launchOnEach(query: Query<out Collection<T>>, f: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val jobs = HashMap<T, Job>()
  query.collect { elements ->
    (jobs.keys - elements.toSet()).forEach { jobs.remove(it)!!.cancel() }
    elements.forEach { if (it !in jobs) jobs[it] = launch { f(it) } }
  }
}
