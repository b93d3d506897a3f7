/*
 * Describes the stored NoteContactObx record to the ObjectBox store: its entity id and names, its
 * five persistent properties, how to read an object's id, and which cursor factory to open. Every
 * value lives in a static final field, and the EntityInfo getters return those fields unchanged,
 * so each call gets the same shared instances.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class NoteContactObx_ implements EntityInfo<NoteContactObx> {

    public static final int __ENTITY_ID = 4;

    public static final String __ENTITY_NAME = "NoteContactObx";

    public static final String __DB_NAME = "NoteContactObx";

    public static final Class<NoteContactObx> __ENTITY_CLASS = NoteContactObx.class;

    public static final CursorFactory<NoteContactObx> __CURSOR_FACTORY = new NoteContactObxCursor.Factory();

    static final NoteContactObxIdGetter __ID_GETTER = new NoteContactObxIdGetter();

    /**
     * Must stay above the Property fields below, because each of them passes __INSTANCE to its
     * constructor. Java runs static initializers in text order, so declared lower, they would
     * receive null.
     */
    public static final NoteContactObx_ __INSTANCE = new NoteContactObx_();

    /**
     * The arguments are the owning entity, the position in __ALL_PROPERTIES, the property id in
     * the store model, the Java type and the name; the trailing true marks id as the identifier
     * property.
     */
    public static final Property<NoteContactObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<NoteContactObx> noteId = new Property<>(__INSTANCE, 1, 2, long.class, "noteId");
    public static final Property<NoteContactObx> contactId = new Property<>(__INSTANCE, 2, 3, long.class, "contactId");
    public static final Property<NoteContactObx> remark = new Property<>(__INSTANCE, 3, 4, String.class, "remark");
    public static final Property<NoteContactObx> createdAt = new Property<>(__INSTANCE, 4, 5, long.class, "createdAt");
    /**
     * The order here matches the position given as each property's second argument, 0 through 4,
     * so __ALL_PROPERTIES[i] is the property with ordinal i.
     */
    public static final Property<NoteContactObx>[] __ALL_PROPERTIES = new Property[]{
                id,
                noteId,
                contactId,
                remark,
                createdAt
    };
    public static final Property<NoteContactObx> __ID_PROPERTY = id;

    @Override
    public Property<NoteContactObx>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<NoteContactObx> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<NoteContactObx> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<NoteContactObx> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<NoteContactObx> getEntityClass() {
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

    static final class NoteContactObxIdGetter implements IdGetter<NoteContactObx> {
        @Override
        public long getId(NoteContactObx object) {
            return object.getId();
        }
    }
}
