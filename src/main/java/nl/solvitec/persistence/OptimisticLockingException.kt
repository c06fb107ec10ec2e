/*
 * Signals an optimistic locking conflict; besides the standard Exception constructors, it can
 * build its message from a Persistable's class, id and version.
 */
package nl.solvitec.persistence

class OptimisticLockingException : Exception {

    /**
     * The version reported is the one the passed object holds.
     */
    constructor(obj: Persistable) : super("Optimistic locking failed for ${obj.javaClass.simpleName} with id ${obj.id}, version ${obj.version}")

    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
    constructor(
        message: String?,
        cause: Throwable?,
        enableSuppression: Boolean,
        writableStackTrace: Boolean
    ) : super(message, cause, enableSuppression, writableStackTrace)

}
