/*
 * Writes NoteReminderObx objects into the store through three collect calls. The first carries the
 * four strings, the second carries longs and ints, and the last carries the remaining longs and
 * completes the record. Property ids come from NoteReminderObx_ at class load, and the Factory
 * lets the store open this cursor inside a transaction. A nullable field that is null is sent with
 * property id 0, which leaves it out of the record.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * ObjectBox 提醒实体读写游标 for {@link NoteReminderObx}. Generated.
 */
public final class NoteReminderObxCursor extends Cursor<NoteReminderObx> {
    
    private final static NoteReminderObx_.NoteReminderObxIdGetter ID_GETTER = NoteReminderObx_.__ID_GETTER;
    
    /**
     * Caches property ids, not positions; for example, reminderTime is written with id 9 even
     * though it sits at position 12 in the metadata.
     */
    private final static int __ID_noteId = NoteReminderObx_.noteId.id;
    
    private final static int __ID_reminderDate = NoteReminderObx_.reminderDate.id;
    
    private final static int __ID_isReminded = NoteReminderObx_.isReminded.id;
    
    private final static int __ID_reminderType = NoteReminderObx_.reminderType.id;
    
    private final static int __ID_reminderInterval = NoteReminderObx_.reminderInterval.id;
    
    private final static int __ID_reminderIntervalUnit = NoteReminderObx_.reminderIntervalUnit.id;
    
    private final static int __ID_reminderWeekDays = NoteReminderObx_.reminderWeekDays.id;
    
    private final static int __ID_reminderMonthDays = NoteReminderObx_.reminderMonthDays.id;
    
    private final static int __ID_reminderYearMonth = NoteReminderObx_.reminderYearMonth.id;
    
    private final static int __ID_reminderYearDay = NoteReminderObx_.reminderYearDay.id;
    
    private final static int __ID_reminderYearStartYear = NoteReminderObx_.reminderYearStartYear.id;
    
    private final static int __ID_reminderTime = NoteReminderObx_.reminderTime.id;
    
    private final static int __ID_isActiveReminder = NoteReminderObx_.isActiveReminder.id;
    
    private final static int __ID_createdAt = NoteReminderObx_.createdAt.id;
    
    public NoteReminderObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NoteReminderObx_.__INSTANCE, boxStore);
    }
    
    @Override
    public long getId(NoteReminderObx entity) {
        return ID_GETTER.getId(entity);
    }
    
    @Override
    public long put(NoteReminderObx entity) {
        String reminderIntervalUnit = entity.getReminderIntervalUnit();
        int __id26 = reminderIntervalUnit != null ? __ID_reminderIntervalUnit : 0;
        String reminderWeekDays = entity.getReminderWeekDays();
        int __id27 = reminderWeekDays != null ? __ID_reminderWeekDays : 0;
        String reminderMonthDays = entity.getReminderMonthDays();
        int __id28 = reminderMonthDays != null ? __ID_reminderMonthDays : 0;
        String reminderTime = entity.getReminderTime();
        int __id29 = reminderTime != null ? __ID_reminderTime : 0;
        
        // Flag 1 opens the record, and the id argument 0 is not used yet; the four strings go in
        // together, each with id 0 when null.
        collect400000(cursor, 0, 1, __id26, reminderIntervalUnit, __id27, reminderWeekDays, __id28, reminderMonthDays, __id29, reminderTime);
        
        Long reminderInterval = entity.getReminderInterval();
        int __id24 = reminderInterval != null ? __ID_reminderInterval : 0;
        Integer reminderYearMonth = entity.getReminderYearMonth();
        int __id30 = reminderYearMonth != null ? __ID_reminderYearMonth : 0;
        Integer reminderYearDay = entity.getReminderYearDay();
        int __id31 = reminderYearDay != null ? __ID_reminderYearDay : 0;
        
        // Middle call with flag 0: the string and byte-array slots stay empty, the longs carry
        // noteId, reminderDate and reminderInterval, and the ints carry reminderType,
        // reminderYearMonth and reminderYearDay. The id != 0 checks keep a null Long or Integer
        // from being unboxed; when reminderInterval is null, __id24 is 0 and the literal 0 is
        // passed instead.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __ID_noteId, entity.getNoteId(), __ID_reminderDate, entity.getReminderDate(), __id24, __id24 != 0 ? reminderInterval : 0, __ID_reminderType, entity.getReminderType(), __id30, __id30 != 0 ? reminderYearMonth : 0, __id31, __id31 != 0 ? reminderYearDay : 0, 0, 0, 0, 0);
        
        Integer reminderYearStartYear = entity.getReminderYearStartYear();
        int __id32 = reminderYearStartYear != null ? __ID_reminderYearStartYear : 0;
        // Flag 2 completes the put with the entity's own id; booleans are sent as 1 or 0 in long
        // slots, and reminderYearStartYear is skipped when null.
        long __assignedId = collect004000(cursor, entity.getId(), 2, __ID_createdAt, entity.getCreatedAt(), __id32, __id32 != 0 ? reminderYearStartYear : 0, __ID_isReminded, entity.isReminded() ? 1 : 0, __ID_isActiveReminder, entity.isActiveReminder() ? 1 : 0);
        // The store's returned id is written back, so an entity first put with id 0 later updates
        // the same record.
        entity.setId(__assignedId);
        return __assignedId;
    }
    
    static final class Factory implements CursorFactory<NoteReminderObx> {
        @Override
        public Cursor<NoteReminderObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new NoteReminderObxCursor(tx, cursor, boxStore);
        }
    }
    
}
