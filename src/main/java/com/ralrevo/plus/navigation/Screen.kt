/*
 * Defines every navigation destination as a singleton object of a sealed class, each holding the
 * route pattern the navigation graph matches against. Patterns with brace placeholders come with a
 * createRoute helper that builds the matching concrete path; for example,
 * ContactDetail.createRoute(7) gives "contact_detail/7".
 */
package com.ralrevo.plus.navigation

/**
 * 导航路由定义
 */
sealed class Screen(val route: String) {
    object ContactList : Screen("contact_list")
    object ContactDetail : Screen("contact_detail/{contactId}") {
        fun createRoute(contactId: Int) = "contact_detail/$contactId"
    }
    object AddContact : Screen("add_contact/{categoryId}?phoneNumber={phoneNumber}") {
        /**
         * A null or empty argument is written as the literal text "null", so both parts of the
         * pattern are always present: createRoute(5) gives "add_contact/5?phoneNumber=null", and
         * createRoute() gives "add_contact/null?phoneNumber=null".
         */
        fun createRoute(categoryId: Int? = null, phoneNumber: String? = null): String {
            val cat = categoryId?.toString() ?: "null"
            val phone = if (phoneNumber.isNullOrEmpty()) "null" else phoneNumber
            return "add_contact/$cat?phoneNumber=$phone"
        }
    }
    object EditContact : Screen("edit_contact/{contactId}") {
        fun createRoute(contactId: Int) = "edit_contact/$contactId"
    }
    object Categories : Screen("categories")
    object CallHistory : Screen("call_history")
    object Relationships : Screen("relationships/{contactId}") {
        fun createRoute(contactId: Int) = "relationships/$contactId"
    }
    object Deduplicate : Screen("deduplicate")
    object ManageCategories : Screen("manage_categories")
    object Permission : Screen("permission")
    object Settings : Screen("settings")
    object CsvImport : Screen("csv_import")
    object ImportContacts : Screen("import_contacts")
    object ExportContacts : Screen("export_contacts")
    object Notebook : Screen("notebook")
    object NoteDetail : Screen("note_detail/{noteId}") {
        fun createRoute(noteId: Int) = "note_detail/$noteId"
    }
    object NoteReading : Screen("note_reading/{noteId}") {
        fun createRoute(noteId: Int) = "note_reading/$noteId"
    }
    object FollowUp : Screen("follow_up/{contactId}") {
        fun createRoute(contactId: Int) = "follow_up/$contactId"
    }
}
