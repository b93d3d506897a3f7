/*
 * Holds the ObjectBox metadata for NoteFollowUpCommentObx: entity id 12, its names, four
 * properties, the id getter and the cursor factory from NoteFollowUpCommentObxCursor. The cursor
 * reads the property ids and the id getter from here, so the numbers declared below decide how
 * each field is tagged when stored.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class NoteFollowUpCommentObx_ implements EntityInfo<NoteFollowUpCommentObx> {

    public static final int __ENTITY_ID = 12;

    public static final String __ENTITY_NAME = "NoteFollowUpCommentObx";

    public static final String __DB_NAME = "NoteFollowUpCommentObx";

    public static final Class<NoteFollowUpCommentObx> __ENTITY_CLASS = NoteFollowUpCommentObx.class;

    public static final CursorFactory<NoteFollowUpCommentObx> __CURSOR_FACTORY = new NoteFollowUpCommentObxCursor.Factory();

    /**
     * Package-private because NoteFollowUpCommentObxCursor reuses this same getter for its getId.
     */
    static final NoteFollowUpCommentObxIdGetter __ID_GETTER = new NoteFollowUpCommentObxIdGetter();

    /**
     * Declared ahead of the properties because each Property constructor takes it; Java
     * initializes statics in order, so placing it later would hand them null.
     */
    public static final NoteFollowUpCommentObx_ __INSTANCE = new NoteFollowUpCommentObx_();

    /**
     * The second argument is the position in __ALL_PROPERTIES and the third is the property id the
     * cursor uses; true flags id as the identifier.
     */
    public static final Property<NoteFollowUpCommentObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<NoteFollowUpCommentObx> followUpId = new Property<>(__INSTANCE, 1, 2, long.class, "followUpId");
    /**
     * content is the only nullable property here: the cursor's put sends id 0 for it when the
     * string is null.
     */
    public static final Property<NoteFollowUpCommentObx> content = new Property<>(__INSTANCE, 2, 3, String.class, "content");
    public static final Property<NoteFollowUpCommentObx> createdAt = new Property<>(__INSTANCE, 3, 4, long.class, "createdAt");
    public static final Property<NoteFollowUpCommentObx>[] __ALL_PROPERTIES = new Property[]{
                id,
                followUpId,
                content,
                createdAt
    };
    public static final Property<NoteFollowUpCommentObx> __ID_PROPERTY = id;

    @Override
    public Property<NoteFollowUpCommentObx>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<NoteFollowUpCommentObx> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<NoteFollowUpCommentObx> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<NoteFollowUpCommentObx> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<NoteFollowUpCommentObx> getEntityClass() {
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

    static final class NoteFollowUpCommentObxIdGetter implements IdGetter<NoteFollowUpCommentObx> {
        @Override
        public long getId(NoteFollowUpCommentObx object) {
            return object.getId();
        }
    }
}
