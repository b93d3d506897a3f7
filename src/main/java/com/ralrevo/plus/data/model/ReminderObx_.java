/*
 * Provides the ObjectBox metadata for ReminderObx: its names, entity id, seven properties, and the
 * shared id getter and cursor factory that the store reaches through the EntityInfo getters.
 * ReminderObxCursor reads the property ids from here when it writes a reminder. Because static
 * fields initialise in source order, __INSTANCE comes before the properties and __ALL_PROPERTIES
 * comes after them.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox 提醒实体字段元数据 for {@link ReminderObx}.
 * Generated alongside {@link ReminderObx}.
 */
public final class ReminderObx_ implements EntityInfo<ReminderObx> {
    
    public static final String __DB_NAME = "ReminderObx";
    
    public static final int __ENTITY_ID = 9;
    
    public static final String __ENTITY_NAME = "ReminderObx";
    
    public static final Class<ReminderObx> __ENTITY_CLASS = ReminderObx.class;
    
    /**
     * The store gets cursors for this entity from ReminderObxCursor.Factory through this field.
     */
    public static final CursorFactory<ReminderObx> __CURSOR_FACTORY = new ReminderObxCursor.Factory();
    
    static final ReminderObxIdGetter __ID_GETTER = new ReminderObxIdGetter();
    
    /**
     * Must stay above the Property fields, which pass it to their constructors.
     */
    public final static ReminderObx_ __INSTANCE = new ReminderObx_();
    
    public final static Property<ReminderObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    
    public final static Property<ReminderObx> contactId = new Property<>(__INSTANCE, 1, 2, long.class, "contactId");
    
    public final static Property<ReminderObx> type = new Property<>(__INSTANCE, 2, 3, String.class, "type");
    
    public final static Property<ReminderObx> title = new Property<>(__INSTANCE, 3, 4, String.class, "title");
    
    public final static Property<ReminderObx> message = new Property<>(__INSTANCE, 4, 5, String.class, "message");
    
    public final static Property<ReminderObx> remindTime = new Property<>(__INSTANCE, 5, 6, long.class, "remindTime");
    
    /**
     * A boolean property, which the cursor stores as 1 or 0 in a long slot.
     */
    public final static Property<ReminderObx> isActive = new Property<>(__INSTANCE, 6, 7, boolean.class, "isActive");
    
    @SuppressWarnings("unchecked")
    public final static Property<ReminderObx>[] __ALL_PROPERTIES = new Property[]{
        id,
        contactId,
        type,
        title,
        message,
        remindTime,
        isActive
    };
    
    public final static Property<ReminderObx> __ID_PROPERTY = id;
    
    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }
    
    @Override
    public String getDbName() {
        return __DB_NAME;
    }
    
    @Override
    public Property<ReminderObx>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }
    
    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }
    
    @Override
    public Property<ReminderObx> getIdProperty() {
        return __ID_PROPERTY;
    }
    
    @Override
    public IdGetter<ReminderObx> getIdGetter() {
        return __ID_GETTER;
    }
    
    @Override
    public CursorFactory<ReminderObx> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
    
    @Override
    public Class<ReminderObx> getEntityClass() {
        return __ENTITY_CLASS;
    }
    
    static final class ReminderObxIdGetter implements IdGetter<ReminderObx> {
        @Override
        public long getId(ReminderObx object) {
            return object.getId();
        }
    }
    
}
