// Stands in for the host editor's notifications (fleet.common.notifications): marks an entity as a notification for every client.
package fleet.common.notifications

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity

val SharedNotificationAttr = Attribute<Entity, Boolean>()

fun Entity.initSharedNotification() {
  this[SharedNotificationAttr] = true
}
