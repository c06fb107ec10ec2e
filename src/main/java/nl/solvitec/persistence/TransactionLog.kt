/*
 * Prints the on-disk state of a store directory: a summary of the latest snapshot, then every
 * transaction file after it. The printer defaults to println, and each file is read through
 * DecryptingInputStream with the optional key. Every file must start with the int version 1 and a
 * long transaction number; any other version throws and ends the listing.
 */
package nl.solvitec.persistence

import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream
import java.util.LinkedList

class TransactionLog(directory: File, val decryptionKey: String? = null) {

    val fileManager = FileManager(directory)

    fun showTransactions(printer: (String) -> Unit = ::println) {
        val (after, last) = fileManager.findLastSnapshot()

        printer("Last snapshot: $last")

        printer("Snapshot:")
        if (last != null) {
            FileInputStream(last).use {
                ObjectInputStream(DecryptingInputStream(it, decryptionKey)).use { ois ->
                    val versionNumber = ois.readInt()
                    if (versionNumber == 1) {
                        val txnNumber = ois.readLong()
                        printer("[$versionNumber]  $txnNumber")
                        @Suppress("UNCHECKED_CAST")
                        val data = ois.readObject() as MutableMap<Class<*>, TypeData>
                        printer("Data:")
                        printer("\tClasses:")
                        data.forEach { (cls, entries) ->
                            printer("\t\t- $cls: ${entries.data.keys.size}")
                        }
                    } else {
                        error("Unsupported version number: $versionNumber")
                    }
                }
            }
        }

        val transactions = fileManager.findTransactionsAfter(after ?: 0)
        printer("Transactions:")
        // A null result from findTransactionsAfter prints no transactions.
        transactions?.forEach { file ->
            FileInputStream(file).use {
                ObjectInputStream(DecryptingInputStream(it, decryptionKey)).use { ois ->
                    val versionNumber = ois.readInt()
                    if (versionNumber == 1) {
                        val txnNumber = ois.readLong()
                        @Suppress("UNCHECKED_CAST")
                        val actions = when (val actionObject = ois.readObject()) {
                            is Set<*> -> LinkedList(actionObject as Set<Action>)
                            is List<*> -> actionObject as List<Action>
                            else -> emptyList()
                        }

                        printer("\t[$txnNumber]")
                        actions.forEach { action ->
                            printer("\t\t- $action")
                        }
                    } else {
                        error("Unsupported version number: $versionNumber")
                    }
                }
            }
        }

    }

}
