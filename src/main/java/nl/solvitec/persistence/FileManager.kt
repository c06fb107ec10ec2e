package nl.solvitec.persistence

import java.io.File

/**
 * Finds the numbered transaction-N.trn and transaction-N.snp files in the directory. Numbers are
 * compared as numbers, so transaction-10 comes after transaction-9; .trn-tmp and .snp-tmp files
 * are never returned.
 */
class FileManager(val directory: File) {

    init {
        // The Datastore writes its files straight into the directory, so it must exist.
        directory.mkdirs()
    }

    /**
     * The number and file of the highest-numbered snapshot, or (null, null) when there is none.
     */
    fun findLastSnapshot(): Pair<Long?, File?> {
        val last = numberedFiles("snp").maxByOrNull { it.first }
        return Pair(last?.first, last?.second)
    }

    /**
     * The transaction files numbered above the given number, in ascending order.
     */
    fun findTransactionsAfter(number: Long): List<File>? {
        return numberedFiles("trn").filter { it.first > number }.sortedBy { it.first }.map { it.second }
    }

    /**
     * Deletes the transactions and snapshots numbered below the last snapshot; with no snapshot
     * nothing is removed.
     */
    fun removeOldFiles() {
        val (lastSnapshot, _) = findLastSnapshot()
        if (lastSnapshot != null) {
            (numberedFiles("trn") + numberedFiles("snp")).filter { it.first < lastSnapshot }.forEach { it.second.delete() }
        }
    }

    private fun numberedFiles(extension: String): List<Pair<Long, File>> {
        val pattern = Regex("transaction-(\\d+)\\.$extension")
        return directory.listFiles()?.mapNotNull { file ->
            pattern.matchEntire(file.name)?.let { Pair(it.groupValues[1].toLong(), file) }
        } ?: emptyList()
    }
}
