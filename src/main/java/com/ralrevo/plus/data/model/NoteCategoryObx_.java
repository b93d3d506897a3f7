/*
 * Holds the static metadata ObjectBox needs to map NoteCategoryObx objects: the entity id and
 * names, one Property per stored field, the id getter and the cursor factory. A single __INSTANCE
 * is created, and every Property points back at it. The EntityInfo getters just return these
 * statics. MyObjectBox registers __INSTANCE with the store builder, and NoteCategoryObxCursor
 * reads its property ids from here.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * 备忘录分类实体
 */
public final class NoteCategoryObx_ implements EntityInfo<NoteCategoryObx> {

    public static final String __DB_NAME = "NoteCategoryObx";

    public static final int __ENTITY_ID = 10;

    public static final String __ENTITY_NAME = "NoteCategoryObx";

    public static final Class<NoteCategoryObx> __ENTITY_CLASS = NoteCategoryObx.class;

    public static final CursorFactory<NoteCategoryObx> __CURSOR_FACTORY = new NoteCategoryObxCursor.Factory();

    static final NoteCategoryObxIdGetter __ID_GETTER = new NoteCategoryObxIdGetter();

    /**
     * __INSTANCE must be initialised before the Property fields below: Java runs static
     * initialisers in textual order, so a Property built earlier would receive null as its entity.
     */
    public final static NoteCategoryObx_ __INSTANCE = new NoteCategoryObx_();

    /**
     * The arguments are entity, ordinal, property id, Java type, name, an is-id flag and the
     * database name. The ids 1, 2 and 3 used here must match the NoteCategoryObx model in
     * MyObjectBox.
     */
    public final static Property<NoteCategoryObx> id = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public final static Property<NoteCategoryObx> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public final static Property<NoteCategoryObx> color = new Property<>(__INSTANCE, 2, 3, String.class, "color");

    @SuppressWarnings("unchecked")
    public final static Property<NoteCategoryObx>[] __ALL_PROPERTIES = new Property[]{
            id,
            name,
            color
    };

    /**
     * Index 0 is taken as the id property, so id must stay first in __ALL_PROPERTIES.
     */
    public final static Property<NoteCategoryObx> __ID_PROPERTY = __ALL_PROPERTIES[0];

    @Override
    public Property<NoteCategoryObx>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<NoteCategoryObx> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<NoteCategoryObx> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public CursorFactory<NoteCategoryObx> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<NoteCategoryObx> getIdGetter() {
        return __ID_GETTER;
    }

    static final class NoteCategoryObxIdGetter implements IdGetter<NoteCategoryObx> {
        @Override
        public long getId(NoteCategoryObx object) {
            return object.getId();
        }
    }

}
