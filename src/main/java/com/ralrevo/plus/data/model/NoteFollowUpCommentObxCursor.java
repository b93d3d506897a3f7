/*
 * Writes NoteFollowUpCommentObx objects into an ObjectBox transaction by packing their fields into
 * one native collect call, then sets the id the store assigned back on the entity.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "NoteFollowUpCommentObx".
 */
public final class NoteFollowUpCommentObxCursor extends Cursor<NoteFollowUpCommentObx> {

    private static final NoteFollowUpCommentObx_.NoteFollowUpCommentObxIdGetter ID_GETTER = NoteFollowUpCommentObx_.__ID_GETTER;

    private static final int __ID_followUpId = NoteFollowUpCommentObx_.followUpId.id;
    private static final int __ID_content = NoteFollowUpCommentObx_.content.id;
    private static final int __ID_createdAt = NoteFollowUpCommentObx_.createdAt.id;

    public NoteFollowUpCommentObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NoteFollowUpCommentObx_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(NoteFollowUpCommentObx object) {
        return ID_GETTER.getId(object);
    }

    @Override
    public long put(NoteFollowUpCommentObx entity) {
        String content = entity.getContent();
        // A null content sends property id 0, which makes the store skip that slot instead of
        // writing a string.
        int __id3 = content != null ? __ID_content : 0;

        // One call is enough here, so it carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE. Its
        // slots are three strings, a byte array, three longs, three ints, a float and a double,
        // and every unused slot gets id 0.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id3, content, 0, null, 0, null, 0, null,
                __ID_followUpId, entity.getFollowUpId(),
                __ID_createdAt, entity.getCreatedAt(),
                0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0);
        // The returned id is written back, so a later put of the same object updates the stored
        // record instead of inserting a new one.
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<NoteFollowUpCommentObx> {
        @Override
        public Cursor<NoteFollowUpCommentObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new NoteFollowUpCommentObxCursor(tx, cursor, boxStore);
        }
    }
}
