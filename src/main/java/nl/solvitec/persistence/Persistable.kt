/*
 * Gives each entity a long id and version, plus a deep copy made by a serialization round trip.
 */
package nl.solvitec.persistence

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

interface Persistable : Serializable {
    var id: Long
    var version: Long

    /**
     * Copy the object using serialization, the copy gets the next version
     */
    fun copy(): Persistable {
        // Everything reachable from this object must be Serializable, or writeObject throws.
        ByteArrayOutputStream().use { baos ->
            ObjectOutputStream(baos).use { oos ->
                oos.writeObject(this)
            }
            ByteArrayInputStream(baos.toByteArray()).use { bais ->
                ObjectInputStream(bais).use { ois ->
                    val result = ois.readObject() as Persistable
                    // Only the copy is bumped, so an original at version 3 yields a copy at
                    // version 4.
                    result.version++
                    return result
                }
            }
        }
    }
}
