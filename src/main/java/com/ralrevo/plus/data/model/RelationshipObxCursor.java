/*
 * Writes RelationshipObx objects to the store in one collect call that carries both strings and
 * both contact ids; the Factory lets RelationshipObx_ hand the store a cursor per transaction.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * ObjectBox 关系实体读写游标 for {@link RelationshipObx}. Generated.
 */
public final class RelationshipObxCursor extends Cursor<RelationshipObx> {
    
    private final static RelationshipObx_.RelationshipObxIdGetter ID_GETTER = RelationshipObx_.__ID_GETTER;
    
    private final static int __ID_contactId1 = RelationshipObx_.contactId1.id;
    
    private final static int __ID_contactId2 = RelationshipObx_.contactId2.id;
    
    private final static int __ID_relationshipType = RelationshipObx_.relationshipType.id;
    
    private final static int __ID_description = RelationshipObx_.description.id;
    
    public RelationshipObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RelationshipObx_.__INSTANCE, boxStore);
    }
    
    @Override
    public long getId(RelationshipObx entity) {
        return ID_GETTER.getId(entity);
    }
    
    @Override
    public long put(RelationshipObx entity) {
        String relationshipType = entity.getRelationshipType();
        int __id4 = relationshipType != null ? __ID_relationshipType : 0;
        String description = entity.getDescription();
        int __id5 = description != null ? __ID_description : 0;
        
        // Flag 3 opens and completes the record in this single call; a null relationshipType or
        // description is sent with id 0 and left out, and every unused slot is zero.
        long __assignedId = collect313311(cursor, entity.getId(), 3, __id4, relationshipType, __id5, description, 0, null, 0, null, __ID_contactId1, entity.getContactId1(), __ID_contactId2, entity.getContactId2(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing back the assigned id means a second put of the same object updates the record
        // rather than adding a new one.
        entity.setId(__assignedId);
        return __assignedId;
    }
    
    static final class Factory implements CursorFactory<RelationshipObx> {
        @Override
        public Cursor<RelationshipObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RelationshipObxCursor(tx, cursor, boxStore);
        }
    }
    
}
