/*
 * Tests the page's contacts import end to end. The test calls the web view's _NativeContacts
 * interface as the page would, feeds permission and picker results back through the activity
 * shadow, and reads the outcome from the scripts the app evaluates in the web view. pump does the
 * shared work: it runs the main looper one task at a time and records and answers each new
 * evaluated script, so every helper and test asserts on scripts. Contacts are added to
 * ContactsProviderStandIn, which is registered under the contacts authority, and the picker
 * returns the added contact's URI.
 */
package com.obnerex.community.contacts

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentUris
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.provider.ContactsContract
import com.obnerex.community.R
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.sdk.User
import com.obnerex.community.startCommunityScreen
import com.obnerex.community.stubs.ContactsProviderStandIn
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * This is the prefix of the extras on the platform's permission request intent. NAMES and RESULTS
 * are appended to it below.
 */
private const val X = "android.content.pm.extra.REQUEST_PERMISSIONS_"
/**
 * This is the finally callback the tests register, in the form the app invokes it, with no
 * argument.
 */
private const val F = "(function f(){})()"
private val GUEST = caught("IllegalStateException", "A logged-in user is required.")

/**
 * Builds the catch call the app is expected to send. message defaults to result, so
 * caught("UserCancelled") sets both fields to UserCancelled.
 */
private fun caught(result: String, message: String = result) = """(function c(e){})({"message":"$message","result":"$result"})"""

@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    private val contacts = Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    /**
     * scripts holds evaluated scripts in order. answered remembers the last callback already
     * handled, so the same script is not recorded twice.
     */
    private val scripts = mutableListOf<String>()
    private var answered: ValueCallback<String>? = null
    private val activity by lazy { startCommunityScreen().get() }
    private val web by lazy { shadowOf(activity.lazyCommunityWebView.get()) }

    /** Runs the main looper task by task, answering each script the page is given, until [done]. */
    private fun pump(done: () -> Boolean = { true }) {
        // Sets a 20-second wall-clock limit. done may wait on work that runs off the main thread,
        // which is why real sleeps separate the passes.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            while (!shadowOf(Looper.getMainLooper()).isIdle) {
                shadowOf(Looper.getMainLooper()).runOneTask()
                // Only a callback object not seen before counts as a new script, and each one is
                // answered with null.
                web.lastEvaluatedJavascriptCallback?.takeIf { it !== answered }?.let {
                    answered = it
                    scripts += web.lastEvaluatedJavascript
                    it.onReceiveValue(null)
                }
            }
            // done is checked only once the looper is idle.
            if (done()) return
            // On timeout, the failure message lists every script seen.
            check(System.currentTimeMillis() < end) { "timed out; page got $scripts" }
            Thread.sleep(10)
        }
    }

    /**
     * Waits until the page interface is registered, then clears scripts so only those caused by
     * the call are counted.
     */
    private fun page() = pump { web.getJavascriptInterface("_NativeContacts") != null }
        .let { scripts.clear(); web.getJavascriptInterface("_NativeContacts") as ContactsJsInterface }

    /**
     * Chains then, catch and finally with function sources named t, c and f, which outcome() and F
     * look for.
     */
    private fun call() = page().importContacts().then("function t(r){}").catch("function c(e){}").finally("function f(){}")

    /**
     * Keeps only the then and catch calls. The finally script starts with "(function f" and is
     * left out.
     */
    private fun outcome() = scripts.filter { Regex("^\\(function [tc]") in it }

    /**
     * Waits for the finally script and an outcome, then requires exactly one outcome, so a promise
     * answered both ways fails.
     */
    private fun settled() = pump { F in scripts && outcome().isNotEmpty() }.let { outcome().single() }

    /** The page imports; the user answers the permission prompt ([grant]) and the picker. */
    private fun import(resultCode: Int = RESULT_OK, data: Intent? = null, grant: Boolean = true): String {
        call()
        pump()
        val screen = shadowOf(activity)
        // The prompt appears only while READ_CONTACTS is not granted. Once it is granted, later
        // imports in the same test go straight to the picker.
        if (activity.checkSelfPermission(READ_CONTACTS) != 0) {
            val ask = screen.nextStartedActivityForResult
            assertEquals(2000 to READ_CONTACTS, ask.requestCode to ask.intent.getStringArrayExtra(X + "NAMES")!!.single())
            if (grant) shadowOf(activity.application).grantPermissions(READ_CONTACTS)
            // The permission answer is the request intent itself with grant results added: 0
            // grants and -1 denies.
            screen.receiveResult(ask.intent, RESULT_OK, ask.intent.putExtra(X + "RESULTS", intArrayOf(if (grant) 0 else -1)))
        }
        // After a denial, no picker is expected.
        if (grant) {
            val picker = screen.nextStartedActivityForResult
            assertEquals(2000 to Intent.ACTION_PICK, picker.requestCode to picker.intent.action)
            screen.receiveResult(picker.intent, resultCode, data)
        }
        return settled()
    }

    private fun picked(id: Long) = Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))

    private fun says(body: Int, title: Int = R.string.contactImportError) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run {
        assertEquals(activity.getString(title) to activity.getString(body), this.title to message)
    }

    /**
     * Signs in, then refreshes the injected user manager so it sees the new account.
     */
    private fun signIn() = CommunityLibraryInjector.component.userManager.apply {
        SalesforceSDKManager.getInstance().userAccountManager.signIn(UserAccount("005A", "00DA", "ann", "http://localhost:8091", "https://community.example.com/s/"))
        refresh()
    }

    @Test
    fun signedInImportCreatesThePickedContact() {
        signIn()
        val ann = picked(contacts.addContact("Ann", "Lee", "ann@example.com", "555 0100"))
        // The then callback receives the id of the created record.
        assertEquals("""(function t(r){})({"id":"003000000000001"})""", import(data = ann))
        says(R.string.contactImportOk, R.string.contacts_success)
        val record = """contact:{"Email":"ann@example.com","FirstName":"Ann","LastName":"Lee","MobilePhone":"555 0100"}"""
        // The created id is cached in preferences keyed by org and user, under a key made from the
        // contact's fields listed alphabetically.
        assertEquals("003000000000001", activity.getSharedPreferences("sf_records_00DA_005A", 0).getString(record, null))
    }

    @Test
    fun everyFailureShowsWhyAndReachesCatch() {
        val users = signIn()
        assertEquals(caught("UserDeniedDevicePermission"), import(grant = false))
        assertEquals(activity.getString(R.string.permissionNotGranted), ShadowToast.getTextOfLatestToast())
        assertEquals(caught("UserCancelled"), import(RESULT_CANCELED))
        // Returning OK with no data selects nothing valid, and the alert reuses the duplicates
        // text.
        assertEquals(caught("InvalidContactSelection"), import())
        says(R.string.duplicatesDetected)
        val bo = picked(contacts.addContact("Bo", "Ng"))
        ShadowSettings.setAirplaneMode(true)
        assertEquals(caught("IsOffline"), import(data = bo))
        says(R.string.contacts_offline)
        ShadowSettings.setAirplaneMode(false)
        // A contact without a last name is refused.
        assertEquals(caught("NoLastName"), import(data = picked(contacts.addContact("Cy", null, "cy@example.com"))))
        says(R.string.lastNameRequired)
        import(data = bo)
        // Importing the same contact a second time is reported as a duplicate.
        assertEquals(caught("DuplicateContact"), import(data = bo))
        says(R.string.duplicatesDetected)
        (users.user as User.LoggedIn).restClient.setApiEnabled(false)
        // With the API turned off, the server's error text becomes the catch message.
        assertEquals(caught("NetworkError", "API_DISABLED_FOR_ORG: API is disabled"), import(data = bo))
        says(R.string.contactImportError, R.string.contacts_error)
    }

    @Test
    fun guestIsRefusedToCatch() {
        call()
        // Without a signed-in user, the import goes straight to catch.
        assertEquals(GUEST, settled())
    }

    @Test
    fun promiseCallbacksAttachedLateSeeTheOutcome() {
        // Only finally is attached before the import runs. then and catch are attached after it
        // has finished, and the final list shows exactly one finally and one guest catch.
        val promise = page().importContacts().finally("function f(){}")
        pump { F in scripts }
        promise.then("function t(r){}").catch("function c(e){}")
        settled()
        pump()
        assertEquals(listOf(F, GUEST), scripts)
    }
}
