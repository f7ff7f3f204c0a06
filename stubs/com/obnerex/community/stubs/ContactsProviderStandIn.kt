// Stands in for the platform's contacts provider (ContactsContract.AUTHORITY), which Robolectric
// lacks: it serves ContactsContract.Data rows from an in-memory table that tests fill.
package com.obnerex.community.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

/**
 * Register it in a test with
 * `Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)`.
 * Every URI reads the one Data table. Selections of the form `column = ?` (joined by AND) are
 * understood; any other selection matches every row.
 */
class ContactsProviderStandIn : ContentProvider() {

    private val rows = mutableListOf<Map<String, Any?>>()

    override fun onCreate() = true

    /**
     * Adds a contact's name, email and phone rows and returns its contact id.
     */
    fun addContact(firstName: String?, lastName: String?, email: String? = null, phone: String? = null): Long {
        val contactId = (rows.maxOfOrNull { (it[Data.CONTACT_ID] as? Number)?.toLong() ?: 0L } ?: 0L) + 1
        fun row(mimeType: String, vararg data: Pair<String, Any?>) =
            putRow(mapOf(Data.CONTACT_ID to contactId, Data.MIMETYPE to mimeType) + data)
        row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME to firstName, StructuredName.FAMILY_NAME to lastName)
        email?.let { row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it) }
        phone?.let { row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it, Phone.TYPE to Phone.TYPE_MOBILE) }
        return contactId
    }

    @Synchronized
    private fun putRow(row: Map<String, Any?>): Long {
        val id = rows.size + 1L
        rows += row + (Data._ID to id)
        return id
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = values?.keySet()?.associateWith { values.get(it) }.orEmpty()
        return ContentUris.withAppendedId(Data.CONTENT_URI, putRow(row))
    }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val columns = projection?.toList() ?: rows.flatMap { it.keys }.distinct()
        val equalities = selection?.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE))
            ?.map { Regex("""(\w+)\s*=\s*\?""").matchEntire(it.trim())?.groupValues?.get(1) }
            ?.takeIf { it.all { column -> column != null } }
            ?.mapIndexed { i, column -> column!! to selectionArgs?.getOrNull(i) }
            .orEmpty()
        return MatrixCursor(columns.toTypedArray()).apply {
            rows.filter { row -> equalities.all { (column, arg) -> row[column]?.toString() == arg } }
                .forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    /**
     * Null here; the platform provider gives MIME types.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Updates nothing here, unlike the platform provider.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Clears every row whatever the selection, unlike the platform provider, which deletes only
     * matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        synchronized(this) { rows.size.also { rows.clear() } }
}
