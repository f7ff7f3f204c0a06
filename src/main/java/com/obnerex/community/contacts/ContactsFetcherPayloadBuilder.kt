package com.obnerex.community.contacts

import android.content.ContentResolver
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

/**
 * Reads a device contact's data rows into the fields of a community Contact record.
 */
class ContactsFetcherPayloadBuilder {

    /**
     * The first name, email, phone and mobile found for [contactId]; empty when the contact has no
     * last name, which the record requires.
     */
    fun buildPayload(resolver: ContentResolver, contactId: String): Map<String, String> {
        // Keys are the record's field names; the first non-blank value per key wins, in cursor
        // order.
        val fields = mutableMapOf<String, String>()
        // query may return null; then no rows are read and the result is empty.
        resolver.query(
            Data.CONTENT_URI,
            arrayOf(Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3),
            "${Data.CONTACT_ID} = ?",
            arrayOf(contactId),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // DATA1 holds the address of an email row and the number of a phone row.
                val data1 = cursor.getString(1)
                // Rows of other types, e.g. postal addresses, are ignored.
                when (cursor.getString(0)) {
                    StructuredName.CONTENT_ITEM_TYPE -> {
                        // DATA2 is the given name, DATA3 the family name
                        fields.putIfPresent("FirstName", cursor.getString(2))
                        fields.putIfPresent("LastName", cursor.getString(3))
                    }
                    Email.CONTENT_ITEM_TYPE -> fields.putIfPresent("Email", data1)
                    // DATA2 is the phone's type
                    Phone.CONTENT_ITEM_TYPE -> fields.putIfPresent(
                        if (cursor.getInt(2) == Phone.TYPE_MOBILE) "MobilePhone" else "Phone", data1
                    )
                }
            }
        }
        // Without LastName everything is dropped, e.g. a contact with only a first name and an
        // email gives an empty map.
        return if (fields.containsKey("LastName")) fields else emptyMap()
    }

    /** The first non-blank value of a field wins. */
    private fun MutableMap<String, String>.putIfPresent(key: String, value: String?) {
        if (!value.isNullOrBlank() && key !in this) put(key, value.trim())
    }
}
