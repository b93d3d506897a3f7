/*
 * Describes the FollowUpCommentObx entity (entity id 13) to ObjectBox: a singleton instance, four
 * Property fields, an id getter and a cursor factory, all returned by the getters at the bottom.
 * FollowUpCommentObxCursor reads property ids from these fields when it writes a comment, and its
 * ID_GETTER is the __ID_GETTER declared here.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class FollowUpCommentObx_ implements EntityInfo<FollowUpCommentObx> {

public static final String __DB_NAME = "FollowUpCommentObx";
public static final int __ENTITY_ID = 13;
public static final String __ENTITY_NAME = "FollowUpCommentObx";
public static final Class<FollowUpCommentObx> __ENTITY_CLASS = FollowUpCommentObx.class;
/**
 * Must stay above the Property fields, which receive it in their constructors during static
 * initialization in textual order.
 */
public static final FollowUpCommentObx_ __INSTANCE = new FollowUpCommentObx_();

// Leave initializers unformatted for better readability

public static final Property<FollowUpCommentObx> id = new Property<FollowUpCommentObx>(__INSTANCE, 0, 1, long.class, "id", true, "id");
/**
 * Ordinals run 0 to 3 and property ids 1 to 4, one apart throughout. The cursor writes by id.
 */
public static final Property<FollowUpCommentObx> followUpId = new Property<FollowUpCommentObx>(__INSTANCE, 1, 2, long.class, "followUpId");
public static final Property<FollowUpCommentObx> content = new Property<FollowUpCommentObx>(__INSTANCE, 2, 3, String.class, "content");
public static final Property<FollowUpCommentObx> createdAt = new Property<FollowUpCommentObx>(__INSTANCE, 3, 4, long.class, "createdAt");

@SuppressWarnings("unchecked")
public static final Property<FollowUpCommentObx>[] __ALL_PROPERTIES = new Property[]{
    id,
    followUpId,
    content,
    createdAt
};

public static final Property<FollowUpCommentObx> __ID_PROPERTY = id;

/**
 * Returned by getCursorFactory; its createCursor builds a FollowUpCommentObxCursor bound to the
 * given transaction.
 */
public static final CursorFactory<FollowUpCommentObx> __CURSOR_FACTORY = new FollowUpCommentObxCursor.Factory();

static final FollowUpCommentObxIdGetter __ID_GETTER = new FollowUpCommentObxIdGetter();

static final class FollowUpCommentObxIdGetter implements IdGetter<FollowUpCommentObx> {
    @Override
    public long getId(FollowUpCommentObx object) {
        return object.getId();
    }
}

@Override
public Property<FollowUpCommentObx> getIdProperty() {
    return __ID_PROPERTY;
}

@Override
public Property<FollowUpCommentObx>[] getAllProperties() {
    return __ALL_PROPERTIES;
}

@Override
public IdGetter<FollowUpCommentObx> getIdGetter() {
    return __ID_GETTER;
}

@Override
public CursorFactory<FollowUpCommentObx> getCursorFactory() {
    return __CURSOR_FACTORY;
}

/**
 * The literals must match __DB_NAME, __ENTITY_ID (13) and __ENTITY_NAME above, so a rename or id
 * change must touch both places.
 */
@Override
public String getDbName() {
    return "FollowUpCommentObx";
}

@Override
public Class<FollowUpCommentObx> getEntityClass() {
    return FollowUpCommentObx.class;
}

@Override
public int getEntityId() {
    return 13;
}

@Override
public String getEntityName() {
    return "FollowUpCommentObx";
}

}
