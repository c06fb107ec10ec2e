package nl.solvitec.persistence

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
