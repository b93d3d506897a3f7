/*
 * Describes the NoteFollowUpObx entity to ObjectBox: entity id 5, its sixteen properties with
 * their types, the id getter and the cursor factory. NoteFollowUpObxCursor takes every property id
 * and the id getter from these fields, so the numbers here decide which stored slot each field
 * lands in.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class NoteFollowUpObx_ implements EntityInfo<NoteFollowUpObx> {

    public static final int __ENTITY_ID = 5;

    public static final String __ENTITY_NAME = "NoteFollowUpObx";

    public static final String __DB_NAME = "NoteFollowUpObx";

    public static final Class<NoteFollowUpObx> __ENTITY_CLASS = NoteFollowUpObx.class;

    /**
     * The store uses this factory to build a NoteFollowUpObxCursor when it opens a cursor for this
     * entity.
     */
    public static final CursorFactory<NoteFollowUpObx> __CURSOR_FACTORY = new NoteFollowUpObxCursor.Factory();

    static final NoteFollowUpObxIdGetter __ID_GETTER = new NoteFollowUpObxIdGetter();

    /**
     * Must stay above the property fields, which pass it to their constructors; static fields
     * initialize in text order, so a later declaration would leave them holding null.
     */
    public static final NoteFollowUpObx_ __INSTANCE = new NoteFollowUpObx_();

    public static final Property<NoteFollowUpObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<NoteFollowUpObx> noteId = new Property<>(__INSTANCE, 1, 2, long.class, "noteId");
    public static final Property<NoteFollowUpObx> content = new Property<>(__INSTANCE, 2, 3, String.class, "content");
    public static final Property<NoteFollowUpObx> followDate = new Property<>(__INSTANCE, 3, 4, long.class, "followDate");
    /**
     * Boxed types and String mark properties that may be null, and the cursor sends slot id 0 for
     * them when unset. Properties with primitive types are always written with their ids.
     */
    public static final Property<NoteFollowUpObx> reminderDate = new Property<>(__INSTANCE, 4, 5, Long.class, "reminderDate");
    public static final Property<NoteFollowUpObx> isReminded = new Property<>(__INSTANCE, 5, 6, boolean.class, "isReminded");
    public static final Property<NoteFollowUpObx> reminderType = new Property<>(__INSTANCE, 6, 7, int.class, "reminderType");
    public static final Property<NoteFollowUpObx> reminderInterval = new Property<>(__INSTANCE, 7, 8, Long.class, "reminderInterval");
    /**
     * The second number is the ordinal and the third is the property id, and from here on the two
     * diverge. For example, reminderIntervalUnit sits at position 8 but has id 17, and
     * reminderTime at position 14 has id 13. The cursor tags stored values with the id, so
     * renumbering it to follow the order would attach values to a different property.
     */
    public static final Property<NoteFollowUpObx> reminderIntervalUnit = new Property<>(__INSTANCE, 8, 17, String.class, "reminderIntervalUnit");
    public static final Property<NoteFollowUpObx> reminderWeekDays = new Property<>(__INSTANCE, 9, 9, String.class, "reminderWeekDays");
    public static final Property<NoteFollowUpObx> reminderMonthDays = new Property<>(__INSTANCE, 10, 10, String.class, "reminderMonthDays");
    public static final Property<NoteFollowUpObx> reminderYearMonth = new Property<>(__INSTANCE, 11, 11, Integer.class, "reminderYearMonth");
    public static final Property<NoteFollowUpObx> reminderYearDay = new Property<>(__INSTANCE, 12, 12, Integer.class, "reminderYearDay");
    public static final Property<NoteFollowUpObx> reminderYearStartYear = new Property<>(__INSTANCE, 13, 16, Integer.class, "reminderYearStartYear");
    public static final Property<NoteFollowUpObx> reminderTime = new Property<>(__INSTANCE, 14, 13, String.class, "reminderTime");
    public static final Property<NoteFollowUpObx> isActiveReminder = new Property<>(__INSTANCE, 15, 14, boolean.class, "isActiveReminder");
    /**
     * Listed in ordinal order, so __ALL_PROPERTIES[i] has ordinal i even where the property ids
     * skip around.
     */
    public static final Property<NoteFollowUpObx>[] __ALL_PROPERTIES = new Property[]{
                id,
                noteId,
                content,
                followDate,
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
                isActiveReminder
    };
    public static final Property<NoteFollowUpObx> __ID_PROPERTY = id;

    @Override
    public Property<NoteFollowUpObx>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<NoteFollowUpObx> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<NoteFollowUpObx> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<NoteFollowUpObx> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<NoteFollowUpObx> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    static final class NoteFollowUpObxIdGetter implements IdGetter<NoteFollowUpObx> {
        @Override
        public long getId(NoteFollowUpObx object) {
            // Shared with NoteFollowUpObxCursor, whose getId delegates to this method.
            return object.getId();
        }
    }
}
