// Stands in for the host editor's smart mode state (fleet.common.smartMode).
package fleet.common.smartMode

import com.jetbrains.rhizomedb.Db

enum class SmartModeState { STOPPED, RUNNING }

private var state = SmartModeState.STOPPED

fun smartModeState() = state

fun setSmartModeState(newState: SmartModeState) {
  state = newState
  Db.version.value++
}
