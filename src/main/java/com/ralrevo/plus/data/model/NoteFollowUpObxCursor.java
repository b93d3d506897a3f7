/*
 * Saves NoteFollowUpObx objects into an ObjectBox transaction. Its fields do not fit one native
 * collect call, so put splits them over three calls in a fixed order: four strings, then a mixed
 * call, then four longs. Only the first call is flagged PUT_FLAG_FIRST and only the last
 * PUT_FLAG_COMPLETE. The last call returns the id the store assigned, which is set back on the
 * entity.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "NoteFollowUpObx".
 */
public final class NoteFollowUpObxCursor extends Cursor<NoteFollowUpObx> {

    private static final NoteFollowUpObx_.NoteFollowUpObxIdGetter ID_GETTER = NoteFollowUpObx_.__ID_GETTER;

    /**
     * Each constant is the property id from NoteFollowUpObx_, not the field's position; for
     * example, reminderIntervalUnit carries id 17.
     */
    private static final int __ID_noteId = NoteFollowUpObx_.noteId.id;
    private static final int __ID_content = NoteFollowUpObx_.content.id;
    private static final int __ID_followDate = NoteFollowUpObx_.followDate.id;
    private static final int __ID_reminderDate = NoteFollowUpObx_.reminderDate.id;
    private static final int __ID_isReminded = NoteFollowUpObx_.isReminded.id;
    private static final int __ID_reminderType = NoteFollowUpObx_.reminderType.id;
    private static final int __ID_reminderInterval = NoteFollowUpObx_.reminderInterval.id;
    private static final int __ID_reminderIntervalUnit = NoteFollowUpObx_.reminderIntervalUnit.id;
    private static final int __ID_reminderWeekDays = NoteFollowUpObx_.reminderWeekDays.id;
    private static final int __ID_reminderMonthDays = NoteFollowUpObx_.reminderMonthDays.id;
    private static final int __ID_reminderYearMonth = NoteFollowUpObx_.reminderYearMonth.id;
    private static final int __ID_reminderYearDay = NoteFollowUpObx_.reminderYearDay.id;
    private static final int __ID_reminderYearStartYear = NoteFollowUpObx_.reminderYearStartYear.id;
    private static final int __ID_reminderTime = NoteFollowUpObx_.reminderTime.id;
    private static final int __ID_isActiveReminder = NoteFollowUpObx_.isActiveReminder.id;

    public NoteFollowUpObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NoteFollowUpObx_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(NoteFollowUpObx object) {
        return ID_GETTER.getId(object);
    }

    @Override
    public long put(NoteFollowUpObx entity) {
        String content = entity.getContent();
        // For every nullable field, the slot id is the property id when a value is present and 0
        // when it is null, so the store leaves that property unset.
        int __id3 = content != null ? __ID_content : 0;
        String reminderIntervalUnit = entity.getReminderIntervalUnit();
        int __id8 = reminderIntervalUnit != null ? __ID_reminderIntervalUnit : 0;
        String reminderWeekDays = entity.getReminderWeekDays();
        int __id9 = reminderWeekDays != null ? __ID_reminderWeekDays : 0;
        String reminderMonthDays = entity.getReminderMonthDays();
        int __id10 = reminderMonthDays != null ? __ID_reminderMonthDays : 0;

        // The first call passes 0 as the object id and only opens the put; the real id is supplied
        // in the closing call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id3, content, __id8, reminderIntervalUnit, __id9, reminderWeekDays,
                __id10, reminderMonthDays);
        String reminderTime = entity.getReminderTime();
        int __id14 = reminderTime != null ? __ID_reminderTime : 0;
        Long reminderDate = entity.getReminderDate();
        // The value is unboxed only when its slot id is nonzero, so a null reminderDate sends 0
        // instead of throwing on unboxing. The same guard covers every boxed Integer and Long
        // below.
        int __id5 = reminderDate != null ? __ID_reminderDate : 0;
        Integer reminderYearMonth = entity.getReminderYearMonth();
        int __id11 = reminderYearMonth != null ? __ID_reminderYearMonth : 0;
        Integer reminderYearDay = entity.getReminderYearDay();
        int __id12 = reminderYearDay != null ? __ID_reminderYearDay : 0;

        // The middle call has neither flag. Its string slot takes reminderTime, the three long
        // slots take noteId, followDate and reminderDate, and the three int slots take
        // reminderType, reminderYearMonth and reminderYearDay.
        collect313311(cursor, 0, 0,
                __id14, reminderTime, 0, null, 0, null, 0, null,
                __ID_noteId, entity.getNoteId(),
                __ID_followDate, entity.getFollowDate(),
                __id5, __id5 != 0 ? reminderDate : 0,
                __ID_reminderType, entity.getReminderType(),
                __id11, __id11 != 0 ? reminderYearMonth : 0,
                __id12, __id12 != 0 ? reminderYearDay : 0,
                0, 0.0f, 0, 0.0);
        Long reminderInterval = entity.getReminderInterval();
        int __id7 = reminderInterval != null ? __ID_reminderInterval : 0;
        Integer reminderYearStartYear = entity.getReminderYearStartYear();
        int __id13 = reminderYearStartYear != null ? __ID_reminderYearStartYear : 0;

        // Booleans go into long slots as 1 or 0. With PUT_FLAG_COMPLETE this call finishes the put
        // and returns the id, which is newly assigned when entity.getId() was 0.
        long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id7, __id7 != 0 ? reminderInterval : 0,
                __id13, __id13 != 0 ? reminderYearStartYear : 0,
                __ID_isReminded, entity.isReminded() ? 1 : 0,
                __ID_isActiveReminder, entity.isActiveReminder() ? 1 : 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<NoteFollowUpObx> {
        @Override
        public Cursor<NoteFollowUpObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new NoteFollowUpObxCursor(tx, cursor, boxStore);
        }
    }
}
