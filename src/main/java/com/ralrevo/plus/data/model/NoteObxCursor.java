/*
 * Writes NoteObx objects into an ObjectBox transaction using two native collect calls. The first
 * carries the strings plus the timestamps, category and reminder year fields; the second carries
 * the two latest dates and the pin flag. The first call is flagged PUT_FLAG_FIRST with id 0 and
 * the second PUT_FLAG_COMPLETE with the entity's id, and the id it returns is stored back on the
 * entity.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "NoteObx".
 */
public final class NoteObxCursor extends Cursor<NoteObx> {

    private static final NoteObx_.NoteObxIdGetter ID_GETTER = NoteObx_.__ID_GETTER;

    private static final int __ID_title = NoteObx_.title.id;
    private static final int __ID_content = NoteObx_.content.id;
    private static final int __ID_createdAt = NoteObx_.createdAt.id;
    private static final int __ID_updatedAt = NoteObx_.updatedAt.id;
    private static final int __ID_isPinned = NoteObx_.isPinned.id;
    private static final int __ID_remark = NoteObx_.remark.id;
    private static final int __ID_reminderYearMonth = NoteObx_.reminderYearMonth.id;
    private static final int __ID_reminderYearDay = NoteObx_.reminderYearDay.id;
    private static final int __ID_reminderYearStartYear = NoteObx_.reminderYearStartYear.id;
    private static final int __ID_categoryId = NoteObx_.categoryId.id;
    private static final int __ID_latestFollowUpDate = NoteObx_.latestFollowUpDate.id;
    private static final int __ID_latestRemarkDate = NoteObx_.latestRemarkDate.id;

    public NoteObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NoteObx_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(NoteObx object) {
        return ID_GETTER.getId(object);
    }

    @Override
    public long put(NoteObx entity) {
        String title = entity.getTitle();
        // Null strings and null boxed numbers get slot id 0, so the store leaves that property
        // empty instead of writing a value.
        int __id2 = title != null ? __ID_title : 0;
        String content = entity.getContent();
        int __id3 = content != null ? __ID_content : 0;
        String remark = entity.getRemark();
        int __id6 = remark != null ? __ID_remark : 0;
        Long categoryId = entity.getCategoryId();
        int __id10 = categoryId != null ? __ID_categoryId : 0;
        Integer reminderYearMonth = entity.getReminderYearMonth();
        int __id7 = reminderYearMonth != null ? __ID_reminderYearMonth : 0;
        Integer reminderYearDay = entity.getReminderYearDay();
        int __id8 = reminderYearDay != null ? __ID_reminderYearDay : 0;
        Integer reminderYearStartYear = entity.getReminderYearStartYear();
        int __id9 = reminderYearStartYear != null ? __ID_reminderYearStartYear : 0;

        // title, content and remark fill the three string slots and the byte array slot is unused.
        // The long slots hold createdAt, updatedAt and categoryId, and the int slots hold the
        // three reminder year fields. Each boxed value is unboxed only when its slot id is
        // nonzero, which avoids a NullPointerException for null fields.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id2, title, __id3, content, __id6, remark, 0, null,
                __ID_createdAt, entity.getCreatedAt(),
                __ID_updatedAt, entity.getUpdatedAt(),
                __id10, __id10 != 0 ? categoryId : 0,
                __id7, __id7 != 0 ? reminderYearMonth : 0,
                __id8, __id8 != 0 ? reminderYearDay : 0,
                __id9, __id9 != 0 ? reminderYearStartYear : 0,
                0, 0.0f, 0, 0.0);
        Long latestFollowUpDate = entity.getLatestFollowUpDate();
        int __id11 = latestFollowUpDate != null ? __ID_latestFollowUpDate : 0;
        Long latestRemarkDate = entity.getLatestRemarkDate();
        int __id12 = latestRemarkDate != null ? __ID_latestRemarkDate : 0;

        // Of the four long slots, the last is unused; isPinned travels as 1 or 0.
        long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id11, __id11 != 0 ? latestFollowUpDate : 0,
                __id12, __id12 != 0 ? latestRemarkDate : 0,
                __ID_isPinned, entity.isPinned() ? 1 : 0,
                0, 0);
        // The id is set back so the caller's object matches the stored record; an entity with id 0
        // receives a fresh one here.
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<NoteObx> {
        @Override
        public Cursor<NoteObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new NoteObxCursor(tx, cursor, boxStore);
        }
    }
}
