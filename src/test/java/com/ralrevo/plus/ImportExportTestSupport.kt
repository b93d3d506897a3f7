package com.ralrevo.plus

import android.app.Activity
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ContactObx
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Puts a contact into the phone's contacts through the resolver, as a device's contacts app does; returns its id. */
fun addPhoneContact(context: Context, name: String, phone: String): Long {
    val ops = arrayListOf(
        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build(),
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build(),
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).build()
    )
    return android.content.ContentUris.parseId(context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri!!)
}

/** The phone numbers in the phone's contacts. */
fun phoneNumbers(context: Context): List<String> =
    context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

fun storedContacts(context: Context): List<ContactObx> = ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java).all

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits for a condition outside the screen (store, toast), letting the main looper run the app's coroutines between checks. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Taps the index-th clickable of the top bar, left to right (its icons have no description). */
fun ComposeTestRule.tapTopBarIcon(title: String, index: Int) {
    val bar = onNodeWithText(title).fetchSemanticsNode().boundsInRoot
    val row = onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.center.y in bar.top..bar.bottom }.sortedBy { it.boundsInRoot.left }
    val target = row[index]
    onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }).performClick()
    waitForIdle()
}

/** Answers the document picker (open or create) that the screen launched with the given file. */
fun answerPicker(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity { activity ->
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Taps the nearest clickable to the right of the text, on its row (icons without a description). */
fun ComposeTestRule.tapIconRightOf(text: String) {
    val anchor = onNodeWithText(text).fetchSemanticsNode().boundsInRoot
    val target = onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.center.y in anchor.top..anchor.bottom && it.boundsInRoot.left >= anchor.right }
        .minBy { it.boundsInRoot.left }
    onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }).performClick()
    waitForIdle()
}
