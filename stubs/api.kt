// Stands in for the host editor's host ids (fleet.api).
package fleet.api

data class HostId(val id: String)
