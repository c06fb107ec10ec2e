package nl.solvitec.persistence

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.text.DecimalFormat
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Holds every stored object in memory, grouped by Java class and keyed by id. At construction it
 * loads the newest snapshot and then replays each later transaction file. After that, each call to
 * storeAndExecute applies its actions and then writes them as the next numbered transaction file.
 */
class Datastore(private val directory: File, val enableOptimisticLocking: Boolean = false, val decryptionKey: String? = null, val encryptionKey: String? = null, indexes: Array<Index<out Persistable>> = arrayOf()) {
    private val fileManager = FileManager(this.directory)
    private val transactionFormatter = DecimalFormat("#")
    /**
     * Both transaction files and snapshots take their number from this counter. Loading sets it to
     * the last number read plus one, and a snapshot also uses up a number, so transactions written
     * after a snapshot sort after it.
     */
    private var nextTransactionNumber = 1L
    /**
     * This is a var because readSnapshot replaces the whole map with the one it deserializes.
     */
    private var data = ConcurrentHashMap<Class<*>, TypeData>()
    /**
     * Maps each class to its indexes by name. Only indexes passed to the constructor exist here; a
     * snapshot can refill them but cannot add new ones.
     */
    private val indexes = ConcurrentHashMap<Class<*>, MutableMap<String, Index<out Persistable>>>()

    init {
        // If two indexes share a class and a name, the later one in the array replaces the earlier
        // one.
        indexes.forEach { index ->
            this.indexes.computeIfAbsent(index.cls) { ConcurrentHashMap<String, Index<out Persistable>>() }[index.name] = index
        }

        // Loading must come after the indexes are registered, because readSnapshot and execute
        // fill the registered indexes.
        loadTransactions()
    }

    fun getNextId(javaClass: Class<Persistable>): Long {
        // Creates the TypeData with a double check, so only one map entry is ever made per class.
        // This method does not advance the counter: with nextId 5, two calls both return 5.
        if (data[javaClass] == null) {
            synchronized(this) {
                if (data[javaClass] == null) {
                    data[javaClass] = TypeData()
                }
            }
        }
        return data[javaClass]!!.nextId.get()
    }

    /**
     * Returns the current value and then advances it: with nextId 5, the calls return 5, then 6.
     */
    fun getNextIdAndIncrement(javaClass: Class<Persistable>): Long {
        if (data[javaClass] == null) {
            synchronized(this) {
                if (data[javaClass] == null) {
                    data[javaClass] = TypeData()
                }
            }
        }
        return data[javaClass]!!.nextId.getAndIncrement()
    }

    fun setMaxId(javaClass: Class<Persistable>, id: Long) {
        val nextId = data.getOrPut(javaClass) { TypeData() }.nextId

        val current = nextId.get()
        // Only ever raises the counter, and raises it to id, not id + 1. With current 3 and id 7,
        // it adds 4, so nextId becomes 7. With current 9 and id 7, nothing changes.
        if (current <= id) {
            nextId.addAndGet(id - current)
        }
    }

    override fun toString(): String {
        return "Datastore(directory=${fileManager.directory}, classes=${data.keys.size}, indexes=${indexes.keys.size})"
    }

    fun printStatus() {
        println(this)

        data.forEach { (cls, typeData) ->
            println("  ${cls.simpleName}: ${typeData.data.size}")
            indexes.getOrDefault(cls, mutableMapOf()).forEach { (name, index) ->
                println("    $name: ${index.index.size}")
            }
        }
    }

    private fun loadTransactions() {
        val start = System.nanoTime()
        synchronized(this) {
            // The snapshot number is null when no snapshot exists, and replay then starts from 0.
            val (lastSnapshot, lastSnapshotFile) = fileManager.findLastSnapshot()

            if (lastSnapshotFile != null) {
                ObjectInputStream(DecryptingInputStream(FileInputStream(lastSnapshotFile), decryptionKey)).use { ois ->
                    readSnapshot(ois)
                }
            }

            // Only transactions numbered after the snapshot are replayed. A null result means
            // there are none.
            val transactions = fileManager.findTransactionsAfter(lastSnapshot ?: 0L)
            transactions?.forEach {
                ObjectInputStream(DecryptingInputStream(FileInputStream(it), decryptionKey)).use { ois ->
                    readTransaction(ois)
                }
            }
        }

        Logger.debug("Loaded transactions in %6.3fms", (System.nanoTime() - start) / 1000000f)
    }

    private fun execute(actions: List<Action>) {
        synchronized(this) {
            // All actions are checked before any is applied, so a conflict throws with nothing
            // changed. DELETE actions are never checked.
            if (enableOptimisticLocking) {
                actions.forEach {
                    val data = data.getOrPut(it.obj.javaClass)  { TypeData() }
                    if (it.type == ActionType.STORE) {
                        // A missing object counts as version -1. The stored version must be below
                        // the incoming one: with stored 3, an incoming 3 throws and an incoming 4
                        // passes.
                        if ((data.data[it.obj.id]?.version ?: -1) >= it.obj.version) {
                            throw OptimisticLockingException(it.obj)
                        }
                    }
                }
            }
            actions.forEach {
                val data = data.getOrPut(it.obj.javaClass)  { TypeData() }
                when (it.type) {
                    ActionType.STORE -> {
                        data.data[it.obj.id] = it.obj
                        // Keeps new ids above any stored id. Storing id 10 while nextId is 8 sets
                        // nextId to 11.
                        if (it.obj.id >= data.nextId.get()) {
                            data.nextId.set(it.obj.id + 1)
                        }

                        (indexes[it.obj.javaClass]?.values ?: emptyList<Index<out Persistable>>()).forEach { index ->
                            index.remove(it.obj.id)
                            // The entries under this id are removed first, so the values of the
                            // previous object under the same id do not stay in the index.
                            index.add(it.obj)
                        }
                    }
                    ActionType.DELETE -> {
                        // Removing an id that is absent leaves the map unchanged.
                        data.data.remove(it.obj.id)

                        (indexes[it.obj.javaClass]?.values ?: emptyList<Index<out Persistable>>()).forEach { index ->
                            index.remove(it.obj.id)
                        }
                    }
                }
            }
        }
    }

    fun <T : Persistable> count(clazz: KClass<T>): Int {
        // Asking about a class that was never stored registers an empty TypeData for it, and
        // printStatus will then list that class.
        val data = this.data.getOrPut(clazz.java) { TypeData() }
        return data.data.size
    }

    fun <T : Persistable> find(clazz: KClass<T>, id: Long): T? {
        val data = this.data.getOrPut(clazz.java) { TypeData() }
        // A copy is returned, so changes made by the caller reach the store only through a later
        // STORE action.
        return data.data[id]?.copy() as T?
    }

    fun <T : Persistable> search(clazz: KClass<T>, search: (T) -> Boolean): List<T> {
        val data = this.data.getOrPut(clazz.java) { TypeData() }
        // The predicate sees the stored objects themselves. Only the matches are copied, and they
        // are returned in ascending id order.
        return data.data.values.filter { search(it as T) }.map { it.copy() as T }.sortedBy { it.id }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Persistable> findIndex(kClass: KClass<T>, indexName: String): Index<T>? {
        return indexes[kClass.java]?.get(indexName) as Index<T>?
    }

    /**
     * An empty list writes no file and uses no transaction number. The object is applied in memory
     * first, so an OptimisticLockingException stops the write too.
     */
    fun storeAndExecute(actions: List<Action>) {
        if (actions.isNotEmpty()) {
            synchronized(this) {
                execute(actions)
                writeTransaction(actions)
            }
        }
    }

    private fun readTransaction(ois: ObjectInputStream) {
        val versionNumber = ois.readInt()
        if (versionNumber != 1) {
            throw IllegalStateException("Unsupported version number: $versionNumber")
        }
        // Files are replayed in order, so after loading this counter holds the last file's number
        // plus one.
        nextTransactionNumber = ois.readLong() + 1

        // Action sets are copied into a list before they run. A stored object of any other type is
        // skipped without error.
        when (val actions = ois.readObject()) {
            is Set<*> -> execute(LinkedList(actions as Set<Action>))
            is List<*> -> execute(actions as List<Action>)
        }
    }

    private fun writeTransaction(actions: List<Action>) {
        // The "#" pattern gives plain digits with no grouping, so 12345 becomes "12345".
        val number = transactionFormatter.format(nextTransactionNumber)
        val file = File(directory, "transaction-$number.trn-tmp")
        ObjectOutputStream(EncryptingOutputStream(file.outputStream(), encryptionKey)).use { oos ->
            oos.writeInt(1)
            // The counter advances here, even if the rename below fails later.
            oos.writeLong(nextTransactionNumber++)
            oos.writeObject(actions)
        }
        // The file gets its final name only after the stream is closed, so an interrupted write
        // leaves a .trn-tmp file rather than a partial .trn. A failed rename throws, as a .trn-tmp
        // file is never replayed.
        if (!file.renameTo(File(directory, "transaction-$number.trn"))) {
            throw IOException("Could not rename $file")
        }
    }

    /**
     * Writes version 1, the number, and the whole data map. Then it writes the number of indexed
     * classes, and for each class its Class object, its index count, and name/map pairs.
     * readSnapshot reads them back in exactly this order.
     */
    fun snapshot() {
        val start = System.nanoTime()
        synchronized(this) {
            val number = transactionFormatter.format(nextTransactionNumber)
            val file = File(directory, "transaction-$number.snp-tmp")
            ObjectOutputStream(EncryptingOutputStream(file.outputStream(), encryptionKey)).use { oos ->
                oos.writeInt(1)
                oos.writeLong(nextTransactionNumber++)
                oos.writeObject(data)

                oos.writeInt(indexes.size)
                indexes.forEach { (cls, index) ->
                    oos.writeObject(cls)
                    oos.writeInt(index.size)
                    index.forEach { (name, idx) ->
                        oos.writeObject(name)
                        oos.writeObject(idx.index)
                    }
                }
            }
            // As with transactions, the .snp name appears only once the stream is closed.
            if (!file.renameTo(File(directory, "transaction-$number.snp"))) {
                throw IOException("Could not rename $file")
            }
        }
        Logger.debug("Snapshot in %6.3fms", (System.nanoTime() - start) / 1000000f)
    }

    @Suppress("UNCHECKED_CAST")
    private fun readSnapshot(ois: ObjectInputStream) {
        val versionNumber = ois.readInt()
        if (versionNumber != 1) {
            throw IllegalStateException("Unsupported version number: $versionNumber")
        }
        nextTransactionNumber = ois.readLong() + 1
        // This replaces all data in memory, not merges into it.
        data = ois.readObject() as ConcurrentHashMap<Class<*>, TypeData>

        val foundIndexes = mutableMapOf<Class<*>, MutableList<String>>()
        val numberOfClassesWithIndex = ois.readInt()
        for (i in 0 ..< numberOfClassesWithIndex) {
            val cls = ois.readObject() as Class<*>
            val numberOfIndexesForClass = ois.readInt()
            for (indexForClass in 0 ..< numberOfIndexesForClass) {
                val name = ois.readObject() as String
                val idx = ois.readObject() as  MutableMap<Serializable, MutableSet<Long>>
                foundIndexes.getOrPut(cls) { mutableListOf() }.add(name)
                // Maps for indexes that are not registered now are read and dropped. Registered
                // ones are merged into the existing index map.
                indexes[cls]?.get(name)?.index?.putAll(idx)
            }
        }

        // Indexes missing from the snapshot are rebuilt from the loaded data
        indexes.forEach { (cls, classIndexes) ->
            classIndexes.forEach { (name, index) ->
                if (! foundIndexes.getOrDefault(cls, emptyList()).contains(name)) {
                    // For example, an index registered after the last snapshot was taken is
                    // rebuilt here from all loaded objects of its class.
                    index.index.clear()
                    data.getOrDefault(cls, TypeData()).data.values.forEach { obj ->
                        index.add(obj)
                    }
                }
            }
        }
    }

    fun removeOldFiles() {
        // File cleanup belongs to FileManager.
        fileManager.removeOldFiles()
    }
}
