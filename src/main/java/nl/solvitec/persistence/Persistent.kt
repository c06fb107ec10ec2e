package nl.solvitec.persistence

import java.io.File

class Persistent(
    directory: File,
    enableOptimisticLocking: Boolean = false,
    decryptionKey : String? = null,
    encryptionKey : String? = null,
    indexes : Array<Index<out Persistable>> = arrayOf()
){
    val datastore = Datastore(directory, enableOptimisticLocking, decryptionKey, encryptionKey, indexes)

    /**
     * Query the data, this will reuse a transaction if one exists and otherwise create a transaction around the query
     */
    fun <T> query(block: (Query) -> T): T {
        // This is set only when this call created the transaction. Nested queries reuse the outer
        // transaction and leave it in place.
        var cleanup = false
        if (transactions.get() == null) {
            transactions.set(Transaction(this))
            cleanup = true
        }
        try {
            return block(Query(this))
        } finally {
            if (cleanup) {
                transactions.remove() // No commit, as this is a query
            }
        }
    }

    fun transaction(block: (Transaction) -> Unit) {
        var cleanup = false
        // If there is no active transaction on the current thread, this will create a new transaction, otherwise the existing one is reused
        if (transactions.get() == null) {
            transactions.set(Transaction(this)) // Save the transaction for the current invoke
            cleanup = true
        }
        try {
            // A nested call runs inside the outer transaction and does not commit. Changes are
            // committed only when the outermost block finishes.
            block(transactions.get()!!) // Invoke the transaction
            if (cleanup) {
                transactions.get()!!.commit() // Commit the changes when done

            }
        } finally {
            // This runs even if the block or the commit throws. A failed block skips the commit,
            // and the thread's next call starts a fresh transaction.
            if (cleanup) {
                transactions.remove() // remove the transaction afterwards for cleanup
            }
        }
    }

    fun snapshot() {
        datastore.snapshot()
    }

    fun removeOldFiles() {
        datastore.removeOldFiles()
    }

}

/**
 * Each thread holds at most one transaction and sees only its own.
 */
internal val transactions = ThreadLocal<Transaction?>()

/**
 * This returns null when no query or transaction block is running on the calling thread.
 */
fun currentTransaction() : Transaction? {
    return transactions.get()
}
