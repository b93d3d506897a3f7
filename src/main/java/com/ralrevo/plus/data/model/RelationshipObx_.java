/*
 * Supplies ObjectBox with the metadata for RelationshipObx: entity names and id, five properties,
 * and the shared id getter and cursor factory. RelationshipObxCursor reads the ids of contactId1,
 * contactId2, relationshipType and description from here when writing, and each EntityInfo getter
 * returns one of the static objects. Source order matters because static fields initialise top to
 * bottom.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox 关系实体字段元数据 for {@link RelationshipObx}.
 * Generated alongside {@link RelationshipObx}.
 */
public final class RelationshipObx_ implements EntityInfo<RelationshipObx> {
    
    public static final String __DB_NAME = "RelationshipObx";
    
    public static final int __ENTITY_ID = 8;
    
    public static final String __ENTITY_NAME = "RelationshipObx";
    
    public static final Class<RelationshipObx> __ENTITY_CLASS = RelationshipObx.class;
    
    public static final CursorFactory<RelationshipObx> __CURSOR_FACTORY = new RelationshipObxCursor.Factory();
    
    static final RelationshipObxIdGetter __ID_GETTER = new RelationshipObxIdGetter();
    
    /**
     * Has to precede the properties, which each take it as their entity argument.
     */
    public final static RelationshipObx_ __INSTANCE = new RelationshipObx_();
    
    /**
     * The true flag and the stored name "id" mark this as the id property, which is also exposed
     * as __ID_PROPERTY.
     */
    public final static Property<RelationshipObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    
    public final static Property<RelationshipObx> contactId1 = new Property<>(__INSTANCE, 1, 2, long.class, "contactId1");
    
    public final static Property<RelationshipObx> contactId2 = new Property<>(__INSTANCE, 2, 3, long.class, "contactId2");
    
    public final static Property<RelationshipObx> relationshipType = new Property<>(__INSTANCE, 3, 4, String.class, "relationshipType");
    
    public final static Property<RelationshipObx> description = new Property<>(__INSTANCE, 4, 5, String.class, "description");
    
    @SuppressWarnings("unchecked")
    public final static Property<RelationshipObx>[] __ALL_PROPERTIES = new Property[]{
        id,
        contactId1,
        contactId2,
        relationshipType,
        description
    };
    
    public final static Property<RelationshipObx> __ID_PROPERTY = id;
    
    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }
    
    @Override
    public String getDbName() {
        return __DB_NAME;
    }
    
    @Override
    public Property<RelationshipObx>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }
    
    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }
    
    @Override
    public Property<RelationshipObx> getIdProperty() {
        return __ID_PROPERTY;
    }
    
    @Override
    public IdGetter<RelationshipObx> getIdGetter() {
        return __ID_GETTER;
    }
    
    @Override
    public CursorFactory<RelationshipObx> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
    
    @Override
    public Class<RelationshipObx> getEntityClass() {
        return __ENTITY_CLASS;
    }
    
    static final class RelationshipObxIdGetter implements IdGetter<RelationshipObx> {
        @Override
        public long getId(RelationshipObx object) {
            return object.getId();
        }
    }
    
}
