package com.obnerex.community.contacts

/**
 * The outcome of picking a contact and creating it in the community.
 */
sealed class ContactPickedResult {

    data class Imported(val id: String) : ContactPickedResult()

    /**
     * Every way an import can end without a record; [toException] carries one to an awaiting caller.
     */
    sealed class NotImported : ContactPickedResult() {
        object UserDeniedDevicePermission : NotImported()
        object UserCancelled : NotImported()
        object InvalidContactSelection : NotImported()
        object IsOffline : NotImported()
        object NoLastName : NotImported()
        object DuplicateContact : NotImported()
        /**
         * The only case with data; its exception message is "errorCode: message" rather than the
         * name "NetworkError".
         */
        data class NetworkError(val message: String, val errorCode: String) : NotImported()

        /** The name the page sees, e.g. "UserCancelled". */
        val name: String get() = javaClass.simpleName

        /**
         * Lets a failed import travel as an exception while keeping its case for JsonConverter's
         * "result".
         */
        fun toException() = ContactPickedException(this)
    }
}

/**
 * Thrown to the caller of an import that ended as [result]; a network error keeps the server's words.
 */
class ContactPickedException(val result: ContactPickedResult.NotImported) : Exception(
    when (result) {
        is ContactPickedResult.NotImported.NetworkError -> "${result.errorCode}: ${result.message}"
        else -> result.name
    }
)
