// Stands in for the host editor's document media types (fleet.api.workspace.document).
package fleet.api.workspace.document

data class MediaType(val id: String)
