/*
 * Writes FollowUpObx entities into the ObjectBox store. put spreads the 18 non-id fields over
 * three native collect calls. The first opens the record with PUT_FLAG_FIRST and key 0, and the
 * last closes it with PUT_FLAG_COMPLETE and the entity's id. The assigned id is then copied back
 * onto the entity. Property ids are read once from FollowUpObx_, and the Factory creates one
 * cursor per transaction.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor class for FollowUpObx.
 */
public final class FollowUpObxCursor extends Cursor<FollowUpObx> {
    private static final FollowUpObx_.FollowUpObxIdGetter ID_GETTER = FollowUpObx_.__ID_GETTER;

    /**
     * These are property ids, not ordinals: reminderIntervalUnit resolves to 19 although its
     * ordinal is 9.
     */
    private static final int __ID_contactId = FollowUpObx_.contactId.id;
    private static final int __ID_systemContactId = FollowUpObx_.systemContactId.id;
    private static final int __ID_content = FollowUpObx_.content.id;
    private static final int __ID_followDate = FollowUpObx_.followDate.id;
    private static final int __ID_reminderDate = FollowUpObx_.reminderDate.id;
    private static final int __ID_isReminded = FollowUpObx_.isReminded.id;
    private static final int __ID_reminderType = FollowUpObx_.reminderType.id;
    private static final int __ID_reminderInterval = FollowUpObx_.reminderInterval.id;
    private static final int __ID_reminderIntervalUnit = FollowUpObx_.reminderIntervalUnit.id;
    private static final int __ID_reminderWeekDay = FollowUpObx_.reminderWeekDay.id;
    private static final int __ID_reminderWeekDays = FollowUpObx_.reminderWeekDays.id;
    private static final int __ID_reminderMonthDay = FollowUpObx_.reminderMonthDay.id;
    private static final int __ID_reminderMonthDays = FollowUpObx_.reminderMonthDays.id;
    private static final int __ID_reminderYearMonth = FollowUpObx_.reminderYearMonth.id;
    private static final int __ID_reminderYearDay = FollowUpObx_.reminderYearDay.id;
    private static final int __ID_reminderYearStartYear = FollowUpObx_.reminderYearStartYear.id;
    private static final int __ID_reminderTime = FollowUpObx_.reminderTime.id;
    private static final int __ID_isActiveReminder = FollowUpObx_.isActiveReminder.id;

    public FollowUpObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FollowUpObx_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(FollowUpObx entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(FollowUpObx entity) {
        // Stays 0 until the final call; the return values of the first two calls are discarded.
        long __assignedId = 0;
        String systemContactId = entity.getSystemContactId();

        // A null string gets property id 0, which marks the slot unused, so the field is left
        // unset.
        int __id4 = systemContactId != null ? __ID_systemContactId : 0;
        String content = entity.getContent();

        int __id5 = content != null ? __ID_content : 0;
        String reminderIntervalUnit = entity.getReminderIntervalUnit();

        int __id10 = reminderIntervalUnit != null ? __ID_reminderIntervalUnit : 0;
        String reminderWeekDays = entity.getReminderWeekDays();

        int __id12 = reminderWeekDays != null ? __ID_reminderWeekDays : 0;
        // collect400000 takes four strings only. The other two strings, reminderMonthDays and
        // reminderTime, go into the next call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id4, systemContactId,
                __id5, content, __id10, reminderIntervalUnit, __id12, reminderWeekDays);
        String reminderMonthDays = entity.getReminderMonthDays();

        int __id15 = reminderMonthDays != null ? __ID_reminderMonthDays : 0;
        String reminderTime = entity.getReminderTime();

        int __id18 = reminderTime != null ? __ID_reminderTime : 0;
        Long reminderDate = entity.getReminderDate();

        // The id check also guards the value below. With reminderDate null, __id7 is 0 and the
        // call sends 0 instead of unboxing null, which would throw NullPointerException.
        int __id7 = reminderDate != null ? __ID_reminderDate : 0;
        Integer reminderWeekDay = entity.getReminderWeekDay();

        int __id11 = reminderWeekDay != null ? __ID_reminderWeekDay : 0;
        Integer reminderMonthDay = entity.getReminderMonthDay();

        int __id13 = reminderMonthDay != null ? __ID_reminderMonthDay : 0;
        // The middle call passes flags 0 and key 0, adding to the open record without finishing
        // it. Its slots hold two strings, three longs (contactId, followDate, reminderDate) and
        // three ints (reminderType, reminderWeekDay, reminderMonthDay).
        collect313311(cursor, 0, 0, __id15, reminderMonthDays, __id18, reminderTime, 0, null, 0, null,
                __ID_contactId, entity.getContactId(), __ID_followDate, entity.getFollowDate(),
                __id7, __id7 != 0 ? reminderDate : 0, __ID_reminderType, entity.getReminderType(),
                __id11, __id11 != 0 ? reminderWeekDay : 0, __id13, __id13 != 0 ? reminderMonthDay : 0,
                0, 0, 0, 0);


        Long reminderInterval = entity.getReminderInterval();

        int __id9 = reminderInterval != null ? __ID_reminderInterval : 0;
        Integer reminderYearMonth = entity.getReminderYearMonth();

        int __id14 = reminderYearMonth != null ? __ID_reminderYearMonth : 0;
        Integer reminderYearDay = entity.getReminderYearDay();

        int __id17 = reminderYearDay != null ? __ID_reminderYearDay : 0;
        Integer reminderYearStartYear = entity.getReminderYearStartYear();

        int __id16 = reminderYearStartYear != null ? __ID_reminderYearStartYear : 0;

        // The final call passes the entity's id and PUT_FLAG_COMPLETE. The nullable interval and
        // year fields fill the three long slots and the first int slot, and both booleans go into
        // int slots as 1 or 0.
        __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE, 0, null, 0,
                null, 0, null, 0, null, __id9, __id9 != 0 ? reminderInterval : 0, __id14,
                __id14 != 0 ? reminderYearMonth : 0, __id17, __id17 != 0 ? reminderYearDay : 0,
                __id16, __id16 != 0 ? reminderYearStartYear : 0, __ID_isReminded, entity.isReminded() ? 1 : 0,
                __ID_isActiveReminder, entity.isActiveReminder() ? 1 : 0, 0,
                0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<FollowUpObx> {
        @Override
        public Cursor<FollowUpObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FollowUpObxCursor(tx, cursor, boxStore);
        }
    }
}
