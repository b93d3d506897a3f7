/*
 * Describes the stored layout of NoteObx for ObjectBox: one Property per persisted field, the
 * entity's names and id, and hooks for reading ids and opening cursors. Static fields are
 * initialised top to bottom. That is why __INSTANCE is built before the properties that reference
 * it, and why __ALL_PROPERTIES and __ID_PROPERTY are filled only after every property exists. The
 * store reaches this metadata through the EntityInfo getters, and each getter hands back one of
 * those shared static objects.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox 实体字段元数据 for {@link NoteObx}.
 * Generated alongside {@link NoteObx}.
 */
public final class NoteObx_ implements EntityInfo<NoteObx> {
    
    public static final String __DB_NAME = "NoteObx";
    
    public static final int __ENTITY_ID = 6;
    
    public static final String __ENTITY_NAME = "NoteObx";
    
    public static final Class<NoteObx> __ENTITY_CLASS = NoteObx.class;
    
    public static final CursorFactory<NoteObx> __CURSOR_FACTORY = new NoteObxCursor.Factory();
    
    static final NoteObxIdGetter __ID_GETTER = new NoteObxIdGetter();
    
    /**
     * Must stay above the Property fields, because each one passes __INSTANCE to its constructor;
     * moved further down, they would receive null.
     */
    public final static NoteObx_ __INSTANCE = new NoteObx_();
    
    /**
     * Arguments are the owning entity, the position in __ALL_PROPERTIES, the property id, the Java
     * type and the field name, plus, for this one, the id flag and its stored name.
     */
    public final static Property<NoteObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    
    public final static Property<NoteObx> title = new Property<>(__INSTANCE, 1, 2, String.class, "title");
    
    public final static Property<NoteObx> content = new Property<>(__INSTANCE, 2, 3, String.class, "content");
    
    public final static Property<NoteObx> createdAt = new Property<>(__INSTANCE, 3, 4, long.class, "createdAt");
    
    public final static Property<NoteObx> updatedAt = new Property<>(__INSTANCE, 4, 5, long.class, "updatedAt");
    
    public final static Property<NoteObx> isPinned = new Property<>(__INSTANCE, 5, 6, boolean.class, "isPinned");
    
    /**
     * Position and property id are independent: remark is at position 6 yet has id 10, while
     * reminderYearMonth at position 7 has id 7.
     */
    public final static Property<NoteObx> remark = new Property<>(__INSTANCE, 6, 10, String.class, "remark");
    
    /**
     * Boxed Integer and Long types, unlike the long and boolean fields above, let these fields
     * hold null.
     */
    public final static Property<NoteObx> reminderYearMonth = new Property<>(__INSTANCE, 7, 7, Integer.class, "reminderYearMonth");
    
    public final static Property<NoteObx> reminderYearDay = new Property<>(__INSTANCE, 8, 8, Integer.class, "reminderYearDay");
    
    public final static Property<NoteObx> reminderYearStartYear = new Property<>(__INSTANCE, 9, 9, Integer.class, "reminderYearStartYear");
    
    public final static Property<NoteObx> categoryId = new Property<>(__INSTANCE, 10, 11, Long.class, "categoryId");

    public final static Property<NoteObx> latestFollowUpDate = new Property<>(__INSTANCE, 11, 12, Long.class, "latestFollowUpDate");

    public final static Property<NoteObx> latestRemarkDate = new Property<>(__INSTANCE, 12, 13, Long.class, "latestRemarkDate");
    
    @SuppressWarnings("unchecked")
    public final static Property<NoteObx>[] __ALL_PROPERTIES = new Property[]{
        id,
        title,
        content,
        createdAt,
        updatedAt,
        isPinned,
        remark,
        reminderYearMonth,
        reminderYearDay,
        reminderYearStartYear,
        categoryId,
        latestFollowUpDate,
        latestRemarkDate
    };
    
    public final static Property<NoteObx> __ID_PROPERTY = id;
    
    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }
    
    @Override
    public String getDbName() {
        return __DB_NAME;
    }
    
    @Override
    public Property<NoteObx>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }
    
    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }
    
    @Override
    public Property<NoteObx> getIdProperty() {
        return __ID_PROPERTY;
    }
    
    @Override
    public IdGetter<NoteObx> getIdGetter() {
        return __ID_GETTER;
    }
    
    @Override
    public CursorFactory<NoteObx> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
    
    @Override
    public Class<NoteObx> getEntityClass() {
        return __ENTITY_CLASS;
    }
    
    static final class NoteObxIdGetter implements IdGetter<NoteObx> {
        @Override
        public long getId(NoteObx object) {
            return object.getId();
        }
    }
    
}
