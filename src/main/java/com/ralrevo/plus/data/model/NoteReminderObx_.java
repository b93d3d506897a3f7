/*
 * Holds the ObjectBox metadata for NoteReminderObx: its names, entity id, one Property per stored
 * field, and the shared id getter and cursor factory. NoteReminderObxCursor reads the .id of these
 * properties when it writes records, and the EntityInfo getters return the same static objects to
 * the store. Static fields initialise in source order, so __INSTANCE precedes the properties and
 * the array follows them.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox 提醒实体字段元数据 for {@link NoteReminderObx}.
 * Generated alongside {@link NoteReminderObx}.
 */
public final class NoteReminderObx_ implements EntityInfo<NoteReminderObx> {
    
    public static final String __DB_NAME = "NoteReminderObx";
    
    public static final int __ENTITY_ID = 7;
    
    public static final String __ENTITY_NAME = "NoteReminderObx";
    
    public static final Class<NoteReminderObx> __ENTITY_CLASS = NoteReminderObx.class;
    
    /**
     * Creates a NoteReminderObxCursor whenever the store opens a cursor for this entity in a
     * transaction.
     */
    public static final CursorFactory<NoteReminderObx> __CURSOR_FACTORY = new NoteReminderObxCursor.Factory();
    
    static final NoteReminderObxIdGetter __ID_GETTER = new NoteReminderObxIdGetter();
    
    /**
     * Declared ahead of every Property because each constructor takes it; if it were placed later,
     * it would still be null when they run.
     */
    public final static NoteReminderObx_ __INSTANCE = new NoteReminderObx_();
    
    public final static Property<NoteReminderObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    
    public final static Property<NoteReminderObx> noteId = new Property<>(__INSTANCE, 1, 2, long.class, "noteId");
    
    public final static Property<NoteReminderObx> reminderDate = new Property<>(__INSTANCE, 2, 3, long.class, "reminderDate");
    
    public final static Property<NoteReminderObx> isReminded = new Property<>(__INSTANCE, 3, 4, boolean.class, "isReminded");
    
    public final static Property<NoteReminderObx> reminderType = new Property<>(__INSTANCE, 4, 5, int.class, "reminderType");
    
    /**
     * Long and Integer fields may be null; in that case the cursor sends them with property id 0
     * instead of unboxing them.
     */
    public final static Property<NoteReminderObx> reminderInterval = new Property<>(__INSTANCE, 5, 6, Long.class, "reminderInterval");
    
    /**
     * Property ids run out of position order: reminderIntervalUnit is at position 6 with id 15,
     * and reminderYearMonth through reminderYearStartYear are at positions 9 to 11 with ids 12 to
     * 14.
     */
    public final static Property<NoteReminderObx> reminderIntervalUnit = new Property<>(__INSTANCE, 6, 15, String.class, "reminderIntervalUnit");
    
    public final static Property<NoteReminderObx> reminderWeekDays = new Property<>(__INSTANCE, 7, 7, String.class, "reminderWeekDays");
    
    public final static Property<NoteReminderObx> reminderMonthDays = new Property<>(__INSTANCE, 8, 8, String.class, "reminderMonthDays");
    
    public final static Property<NoteReminderObx> reminderYearMonth = new Property<>(__INSTANCE, 9, 12, Integer.class, "reminderYearMonth");
    
    public final static Property<NoteReminderObx> reminderYearDay = new Property<>(__INSTANCE, 10, 13, Integer.class, "reminderYearDay");
    
    public final static Property<NoteReminderObx> reminderYearStartYear = new Property<>(__INSTANCE, 11, 14, Integer.class, "reminderYearStartYear");
    
    /**
     * reminderTime, isActiveReminder and createdAt take ids 9, 10 and 11 at positions 12 to 14;
     * the cursor writes by id, so these are the numbers that reach the store.
     */
    public final static Property<NoteReminderObx> reminderTime = new Property<>(__INSTANCE, 12, 9, String.class, "reminderTime");
    
    public final static Property<NoteReminderObx> isActiveReminder = new Property<>(__INSTANCE, 13, 10, boolean.class, "isActiveReminder");
    
    public final static Property<NoteReminderObx> createdAt = new Property<>(__INSTANCE, 14, 11, long.class, "createdAt");
    
    @SuppressWarnings("unchecked")
    public final static Property<NoteReminderObx>[] __ALL_PROPERTIES = new Property[]{
        id,
        noteId,
        reminderDate,
        isReminded,
        reminderType,
        reminderInterval,
        reminderIntervalUnit,
        reminderWeekDays,
        reminderMonthDays,
        reminderYearMonth,
        reminderYearDay,
        reminderYearStartYear,
        reminderTime,
        isActiveReminder,
        createdAt
    };
    
    public final static Property<NoteReminderObx> __ID_PROPERTY = id;
    
    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }
    
    @Override
    public String getDbName() {
        return __DB_NAME;
    }
    
    @Override
    public Property<NoteReminderObx>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }
    
    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }
    
    @Override
    public Property<NoteReminderObx> getIdProperty() {
        return __ID_PROPERTY;
    }
    
    @Override
    public IdGetter<NoteReminderObx> getIdGetter() {
        return __ID_GETTER;
    }
    
    @Override
    public CursorFactory<NoteReminderObx> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
    
    @Override
    public Class<NoteReminderObx> getEntityClass() {
        return __ENTITY_CLASS;
    }
    
    static final class NoteReminderObxIdGetter implements IdGetter<NoteReminderObx> {
        @Override
        public long getId(NoteReminderObx object) {
            return object.getId();
        }
    }
    
}
