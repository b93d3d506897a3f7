/*
 * Writes ReminderObx objects to the store with a single collect call holding three strings and
 * three longs. Property ids are taken from ReminderObx_ when the class loads, and the Factory
 * builds a cursor per transaction.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * ObjectBox 提醒实体读写游标 for {@link ReminderObx}. Generated.
 */
public final class ReminderObxCursor extends Cursor<ReminderObx> {
    
    private final static ReminderObx_.ReminderObxIdGetter ID_GETTER = ReminderObx_.__ID_GETTER;
    
    private final static int __ID_contactId = ReminderObx_.contactId.id;
    
    private final static int __ID_type = ReminderObx_.type.id;
    
    private final static int __ID_title = ReminderObx_.title.id;
    
    private final static int __ID_message = ReminderObx_.message.id;
    
    private final static int __ID_remindTime = ReminderObx_.remindTime.id;
    
    private final static int __ID_isActive = ReminderObx_.isActive.id;
    
    public ReminderObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ReminderObx_.__INSTANCE, boxStore);
    }
    
    @Override
    public long getId(ReminderObx entity) {
        return ID_GETTER.getId(entity);
    }
    
    @Override
    public long put(ReminderObx entity) {
        String type = entity.getType();
        int __id6 = type != null ? __ID_type : 0;
        String title = entity.getTitle();
        int __id7 = title != null ? __ID_title : 0;
        String message = entity.getMessage();
        int __id8 = message != null ? __ID_message : 0;
        
        // Flag 3 starts and completes the record at once. type, title and message fill the string
        // slots, each with id 0 when null so it is skipped, and contactId, remindTime and isActive
        // (as 1 or 0) fill the long slots.
        long __assignedId = collect313311(cursor, entity.getId(), 3, __id6, type, __id7, title, __id8, message, 0, null, __ID_contactId, entity.getContactId(), __ID_remindTime, entity.getRemindTime(), __ID_isActive, entity.isActive() ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Storing the returned id on the entity keeps later puts of it on the same record.
        entity.setId(__assignedId);
        return __assignedId;
    }
    
    static final class Factory implements CursorFactory<ReminderObx> {
        @Override
        public Cursor<ReminderObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ReminderObxCursor(tx, cursor, boxStore);
        }
    }
    
}
