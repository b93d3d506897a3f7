/*
 * Writes NoteContactObx objects into ObjectBox through a cursor bound to a single transaction.
 * NoteContactObx_ hands out the nested Factory, and the static fields cache the property ids it
 * defines. put() sends the remark string and three long values in one native collect call, then
 * stores the returned id back on the entity.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class NoteContactObxCursor extends Cursor<NoteContactObx> {
    static final class Factory implements CursorFactory<NoteContactObx> {
        @Override
        public Cursor<NoteContactObx> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new NoteContactObxCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
    private static final NoteContactObx_.NoteContactObxIdGetter ID_GETTER = NoteContactObx_.__ID_GETTER;
    private static final int __ID_noteId = NoteContactObx_.noteId.id;
    private static final int __ID_contactId = NoteContactObx_.contactId.id;
    private static final int __ID_remark = NoteContactObx_.remark.id;
    private static final int __ID_createdAt = NoteContactObx_.createdAt.id;

    public NoteContactObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NoteContactObx_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(NoteContactObx entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @see Cursor#collect313311
     */
    @Override
    public long put(NoteContactObx entity) {
        // Only remark is checked for null and skipped through property id 0. noteId, contactId and
        // createdAt always go out with their real ids, so a 0 value is stored as 0 rather than
        // left absent.
        String remark = entity.getRemark();
        int __id3 = remark != null ? __ID_remark : 0;
        long __assignedId = collect313311(cursor, entity.getId(), 3,
                __id3, remark, 
                0, null, 
                0, null,
                0, null,
                __ID_noteId, entity.getNoteId(),
                __ID_contactId, entity.getContactId(),
                __ID_createdAt, entity.getCreatedAt(),
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        // Writing the assigned id back means an entity put with id 0 holds its new key afterwards,
        // and putting it a second time updates the same record.
        entity.setId(__assignedId);

        return __assignedId;
    }
}
