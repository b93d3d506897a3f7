/*
 * Writes FollowUpCommentObx entities into the ObjectBox store. The Factory builds one cursor per
 * transaction, and put passes content, followUpId and createdAt to the native cursor in one batch,
 * then stores the returned id back on the entity.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FollowUpCommentObxCursor extends Cursor<FollowUpCommentObx> {
    private static final FollowUpCommentObx_.FollowUpCommentObxIdGetter ID_GETTER = FollowUpCommentObx_.__ID_GETTER;

    private static final int __ID_followUpId = FollowUpCommentObx_.followUpId.id;
    private static final int __ID_content = FollowUpCommentObx_.content.id;
    private static final int __ID_createdAt = FollowUpCommentObx_.createdAt.id;

    public FollowUpCommentObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FollowUpCommentObx_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(FollowUpCommentObx entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(FollowUpCommentObx entity) {
        String content = entity.getContent();
        // A zero property id marks the slot unused, so a null content is left unset rather than
        // written.
        int __id1 = content != null ? __ID_content : 0;

        // All three fields fit in one call, so it sets both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE
        // and passes the entity's own id as the key. The slots after createdAt stay 0.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, content, 0, null,
                0, null, 0, null, __ID_followUpId, entity.getFollowUpId(),
                __ID_createdAt, entity.getCreatedAt(),
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0);

        // Copies the returned id onto the entity so it matches the stored record.
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<FollowUpCommentObx> {
        @Override
        public Cursor<FollowUpCommentObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FollowUpCommentObxCursor(tx, cursor, boxStore);
        }
    }
}
