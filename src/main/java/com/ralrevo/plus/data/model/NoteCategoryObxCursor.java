/*
 * Writes NoteCategoryObx objects into ObjectBox through a cursor bound to a single transaction.
 * NoteCategoryObx_ hands out the nested Factory as its cursor factory, and the static fields cache
 * property ids read from NoteCategoryObx_. put() sends both string properties in one native
 * collect call and then stores the assigned id back on the entity.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class NoteCategoryObxCursor extends Cursor<NoteCategoryObx> {
    static final class Factory implements CursorFactory<NoteCategoryObx> {
        @Override
        public Cursor<NoteCategoryObx> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new NoteCategoryObxCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
    private static final NoteCategoryObx_.NoteCategoryObxIdGetter ID_GETTER = NoteCategoryObx_.__ID_GETTER;
    private static final int __ID_name = NoteCategoryObx_.name.id;
    private static final int __ID_color = NoteCategoryObx_.color.id;

    public NoteCategoryObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NoteCategoryObx_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(NoteCategoryObx entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @see Cursor#collect313311
     */
    @Override
    public long put(NoteCategoryObx entity) {
        String name = entity.getName();
        // A null string is sent with property id 0, which leaves that slot unused. For example,
        // name "Work" with color null gives __id2 = 2 and __id3 = 0, so only the name is written.
        int __id2 = name != null ? __ID_name : 0;
        String color = entity.getColor();
        int __id3 = color != null ? __ID_color : 0;
        long __assignedId = collect313311(cursor, entity.getId(), 3,
                __id2, name, __id3, color,
                0, null, 0, null,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0);
        // The key returned by the store replaces the entity's id, so a new object put with id 0
        // holds its assigned key afterwards.
        entity.setId(__assignedId);

        return __assignedId;
    }
}
