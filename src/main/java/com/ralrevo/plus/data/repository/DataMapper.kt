/*
 * Converts each Obx-suffixed record into its model type and back, with one pair of extension
 * functions per entity and a list helper for reading. Reading narrows Long ids to Int and turns
 * epoch-millisecond timestamps into LocalDateTime in the device's default zone. Writing widens the
 * ids back and turns the date-times into milliseconds through that same zone. Other fields are
 * copied unchanged, except that Category fills in a null color or icon on write and Reminder keeps
 * its type as text. Nothing is cached or shared, so the functions can be called in any order.
 */
package com.ralrevo.plus.data.repository

import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.CategoryObx
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteCategory
import com.ralrevo.plus.data.model.NoteCategoryObx
import com.ralrevo.plus.data.model.NoteObx
import com.ralrevo.plus.data.model.Relationship
import com.ralrevo.plus.data.model.RelationshipObx
import com.ralrevo.plus.data.model.Reminder
import com.ralrevo.plus.data.model.ReminderObx

import java.time.LocalDateTime

/**
 * Because these extensions are declared inside an object, callers must bring them into scope, for
 * example with with(DataMapper) { ... } or by importing a single function such as
 * DataMapper.toContact.
 */
object DataMapper {
    
    // Contact mapping
    fun ContactObx.toContact(): Contact {
        // The id and categoryId are narrowed with toInt, which keeps only the low 32 bits, so an
        // id of 4294967301 (2^32 + 5) reads back as 5. A null categoryId stays null. createdAt and
        // updatedAt are read as epoch milliseconds and shown as wall-clock time in the current
        // default zone, so with a UTC zone the value 0 becomes 1970-01-01T00:00.
        return Contact(
            id = id.toInt(),
            name = name,
            phone = phone,
            phoneLabels = phoneLabels,
            systemContactId = systemContactId,
            email = email,
            company = company,
            position = position,
            address = address,
            birthday = birthday,
            birthdayReminderEnabled = birthdayReminderEnabled,
            birthdayIsLunar = birthdayIsLunar,
            birthdayReminderTime = birthdayReminderTime,
            birthdayAdvanceDays = birthdayAdvanceDays,
            categoryId = categoryId?.toInt(),
            avatarPath = avatarPath,
            remark = remark,
            createdAt = LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(createdAt), 
                java.time.ZoneId.systemDefault()
            ),
            updatedAt = LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(updatedAt), 
                java.time.ZoneId.systemDefault()
            ),
            lastCallDate = lastCallDate,
            lastFollowDate = lastFollowDate,
            latestFollowUp = latestFollowUp,
            latestFollowUpDate = latestFollowUpDate,
            isFavorite = isFavorite
        )
    }
    
    /**
     * Reverses toContact. Turning a LocalDateTime back into milliseconds through the default zone
     * drops anything below a millisecond. A time inside a daylight-saving gap is moved forward by
     * the gap, and an overlapping time takes the earlier offset. A round trip is therefore exact
     * only for local times that occur once, and only when the default zone is the same at read and
     * write.
     */
    fun Contact.toContactObx(): ContactObx {
        return ContactObx(
            id = id.toLong(),
            name = name,
            phone = phone,
            phoneLabels = phoneLabels,
            systemContactId = systemContactId,
            email = email,
            company = company,
            position = position,
            address = address,
            birthday = birthday,
            birthdayReminderEnabled = birthdayReminderEnabled,
            birthdayIsLunar = birthdayIsLunar,
            birthdayReminderTime = birthdayReminderTime,
            birthdayAdvanceDays = birthdayAdvanceDays,
            categoryId = categoryId?.toLong(),
            avatarPath = avatarPath,
            remark = remark,
            createdAt = createdAt.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
            updatedAt = updatedAt.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
            lastCallDate = lastCallDate,
            lastFollowDate = lastFollowDate,
            latestFollowUp = latestFollowUp,
            latestFollowUpDate = latestFollowUpDate,
            isFavorite = isFavorite
        )
    }
    
    /**
     * map keeps the order and size of the input, so an empty list gives an empty list.
     */
    fun List<ContactObx>.toContacts(): List<Contact> {
        return map { it.toContact() }
    }
    
    // Category mapping
    fun CategoryObx.toCategory(): Category {
        // The id is narrowed as in toContact. color and icon are passed through as stored, null
        // included.
        return Category(
            id = id.toInt(),
            name = name,
            color = color,
            icon = icon,
            sortOrder = sortOrder
        )
    }
    
    /**
     * A null color becomes "#FF6B6B" and a null icon becomes "person". So a Category saved with
     * color = null reads back with that default rather than null.
     */
    fun Category.toCategoryObx(): CategoryObx {
        return CategoryObx(
            id = id.toLong(),
            name = name,
            color = color ?: "#FF6B6B",
            icon = icon ?: "person",
            sortOrder = sortOrder
        )
    }
    
    /**
     * Same one-to-one, order-keeping mapping as toContacts.
     */
    fun List<CategoryObx>.toCategories(): List<Category> {
        return map { it.toCategory() }
    }
    
    // FollowUp mapping
    fun FollowUpObx.toFollowUp(): FollowUp {
        // Both ids are narrowed with toInt. The reminder scheduling fields, from reminderType
        // through isActiveReminder, are copied as they are, and this function does not check them
        // or how they relate to each other.
        return FollowUp(
            id = id.toInt(),
            contactId = contactId.toInt(),
            systemContactId = systemContactId,
            content = content,
            followDate = followDate,
            reminderDate = reminderDate,
            isReminded = isReminded,
            reminderType = reminderType,
            reminderInterval = reminderInterval,
            reminderIntervalUnit = reminderIntervalUnit,
            reminderWeekDay = reminderWeekDay,
            reminderWeekDays = reminderWeekDays,
            reminderMonthDay = reminderMonthDay,
            reminderMonthDays = reminderMonthDays,
            reminderYearMonth = reminderYearMonth,
            reminderYearDay = reminderYearDay,
            reminderYearStartYear = reminderYearStartYear,
            reminderTime = reminderTime,
            isActiveReminder = isActiveReminder
        )
    }
    
    /**
     * toLong widens without loss, so an Int id taken through toFollowUpObx and then toFollowUp
     * comes back unchanged.
     */
    fun FollowUp.toFollowUpObx(): FollowUpObx {
        return FollowUpObx(
            id = id.toLong(),
            contactId = contactId.toLong(),
            systemContactId = systemContactId,
            content = content,
            followDate = followDate,
            reminderDate = reminderDate,
            isReminded = isReminded,
            reminderType = reminderType,
            reminderInterval = reminderInterval,
            reminderIntervalUnit = reminderIntervalUnit,
            reminderWeekDay = reminderWeekDay,
            reminderWeekDays = reminderWeekDays,
            reminderMonthDay = reminderMonthDay,
            reminderMonthDays = reminderMonthDays,
            reminderYearMonth = reminderYearMonth,
            reminderYearDay = reminderYearDay,
            reminderYearStartYear = reminderYearStartYear,
            reminderTime = reminderTime,
            isActiveReminder = isActiveReminder
        )
    }
    
    /**
     * Maps every element in order, with no filtering.
     */
    fun List<FollowUpObx>.toFollowUps(): List<FollowUp> {
        return map { it.toFollowUp() }
    }
    
    // Note mapping
    fun NoteObx.toNote(): Note {
        // Only createdAt and updatedAt go through the zone conversion described for toContact.
        // latestFollowUpDate and latestRemarkDate are copied in whatever form the two types share.
        return Note(
            id = id.toInt(),
            title = title,
            content = content,
            createdAt = LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(createdAt),
                java.time.ZoneId.systemDefault()
            ),
            updatedAt = LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(updatedAt),
                java.time.ZoneId.systemDefault()
            ),
            isPinned = isPinned,
            remark = remark,
            reminderYearMonth = reminderYearMonth,
            reminderYearDay = reminderYearDay,
            reminderYearStartYear = reminderYearStartYear,
            categoryId = categoryId?.toInt(),
            latestFollowUpDate = latestFollowUpDate,
            latestRemarkDate = latestRemarkDate
        )
    }
    
    /**
     * The same millisecond truncation and daylight-saving caveats as toContactObx apply to
     * createdAt and updatedAt. A null categoryId stays null through the safe call.
     */
    fun Note.toNoteObx(): NoteObx {
        return NoteObx(
            id = id.toLong(),
            title = title,
            content = content,
            createdAt = createdAt.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
            updatedAt = updatedAt.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
            isPinned = isPinned,
            remark = remark,
            reminderYearMonth = reminderYearMonth,
            reminderYearDay = reminderYearDay,
            reminderYearStartYear = reminderYearStartYear,
            categoryId = categoryId?.toLong(),
            latestFollowUpDate = latestFollowUpDate,
            latestRemarkDate = latestRemarkDate
        )
    }
    
    /**
     * Element order is preserved, so any sorting applied to the stored list carries over.
     */
    fun List<NoteObx>.toNotes(): List<Note> {
        return map { it.toNote() }
    }
    
    // NoteCategory mapping
    fun NoteCategoryObx.toNoteCategory(): NoteCategory {
        // A plain copy apart from narrowing the id. name and color are not checked.
        return NoteCategory(
            id = id.toInt(),
            name = name,
            color = color
        )
    }
    
    /**
     * Inverse of toNoteCategory, and it loses nothing for any Int id.
     */
    fun NoteCategory.toNoteCategoryObx(): NoteCategoryObx {
        return NoteCategoryObx(
            id = id.toLong(),
            name = name,
            color = color
        )
    }
    
    fun List<NoteCategoryObx>.toNoteCategories(): List<NoteCategory> {
        return map { it.toNoteCategory() }
    }
    
    // Relationship mapping
    fun RelationshipObx.toRelationship(): Relationship {
        // Each contact id is narrowed on its own. contactId1 and contactId2 keep their positions
        // and are not reordered, so a pair stored as (7, 3) reads back as (7, 3).
        return Relationship(
            id = id.toInt(),
            contactId1 = contactId1.toInt(),
            contactId2 = contactId2.toInt(),
            relationshipType = relationshipType,
            description = description
        )
    }
    
    /**
     * Widens all three ids. relationshipType and description are copied unchanged.
     */
    fun Relationship.toRelationshipObx(): RelationshipObx {
        return RelationshipObx(
            id = id.toLong(),
            contactId1 = contactId1.toLong(),
            contactId2 = contactId2.toLong(),
            relationshipType = relationshipType,
            description = description
        )
    }
    
    /**
     * One Relationship per stored record, in the same order.
     */
    fun List<RelationshipObx>.toRelationships(): List<Relationship> {
        return map { it.toRelationship() }
    }
    
    // Reminder mapping
    fun ReminderObx.toReminder(): Reminder {
        // Example of the type parsing: "3" gives 3 and "-2" gives -2, while "x" gives 0.
        // remindTime goes through the same default-zone conversion as Contact timestamps.
        return Reminder(
            id = id.toInt(),
            contactId = contactId.toInt(),
            // stored as text; unparsable values fall back to 0
            type = type.toIntOrNull() ?: 0,
            title = title,
            message = message,
            remindTime = LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(remindTime),
                java.time.ZoneId.systemDefault()
            ),
            isActive = isActive
        )
    }
    
    /**
     * Int.toString always produces text that toIntOrNull parses back, so a type written here reads
     * back unchanged. A type that fell back to 0 on read is written back as "0".
     */
    fun Reminder.toReminderObx(): ReminderObx {
        return ReminderObx(
            id = id.toLong(),
            contactId = contactId.toLong(),
            type = type.toString(),
            title = title,
            message = message,
            remindTime = remindTime.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
            isActive = isActive
        )
    }
    
    /**
     * Same ordered, one-for-one mapping as the other list helpers, here applied to reminders.
     */
    fun List<ReminderObx>.toReminders(): List<Reminder> {
        return map { it.toReminder() }
    }
}
