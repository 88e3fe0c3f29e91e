// Stands in for the host editor's typed open map (fleet.util.openmap).
package fleet.util.openmap

class SerializableOpenMap<D>
