// Stands in for the host editor's entity database (com.jetbrains.rhizomedb): entities in memory, one process.
@file:Suppress("UNCHECKED_CAST")

package com.jetbrains.rhizomedb

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.MutableStateFlow

object Db {
  val entities = LinkedHashSet<Entity>()
  // Bumped by every write, so that queries read again.
  val version = MutableStateFlow(0L)
}

class Attribute<E : Entity, T> : ReadWriteProperty<E, T> {
  override fun getValue(thisRef: E, property: KProperty<*>) = thisRef[this] as T
  override fun setValue(thisRef: E, property: KProperty<*>, value: T) { thisRef[this] = value }
}

fun interface Write<T> { infix fun to(value: T) }

open class ChangeScope

open class Entity {
  private val values = HashMap<Attribute<*, *>, Any>()
  internal var type: EntityType<*>? = null
  val exists get() = this in Db.entities
  operator fun <T> get(attribute: Attribute<*, T>) = values[attribute] as T?
  operator fun <T> set(attribute: Attribute<*, T>, value: T?) {
    if (value == null) values.remove(attribute) else values[attribute] = value
    Db.version.value++
  }
  infix fun <T> set(attribute: Attribute<*, T>) = Write<T> { this[attribute] = it }
  infix fun <T> add(attribute: Attribute<*, Set<T>>) = Write<T> { this[attribute] = this[attribute].orEmpty() + it }
  fun delete() {
    Db.entities.remove(this)
    Db.version.value++
  }
}

open class EntityType<E : Entity>(private val create: () -> E) {
  fun all() = Db.entities.filter { it.type === this } as List<E>
  fun new(init: E.(E) -> Unit): E = create().also {
    it.type = this
    it.init(it)
    Db.entities += it
    Db.version.value++
  }
}

fun <E : Entity, T> entity(attribute: Attribute<E, T>, value: T) = Db.entities.firstOrNull { it[attribute] == value } as E?

@JvmName("entityOf")
fun <E : Entity, T> Attribute<E, T>.entity(value: T) = entity(this, value)

fun <E : Entity, T> EntityType<E>.lookupOne(property: KProperty1<E, T>, value: T) = all().firstOrNull { property.get(it) == value }

fun <T> Entity.getRequired(attribute: Attribute<*, T>) = this[attribute] ?: error("no value for a required attribute")

fun <T> Entity.getOptional(attribute: Attribute<*, T>) = this[attribute]
