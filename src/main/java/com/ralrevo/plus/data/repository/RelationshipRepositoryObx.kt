/*
 * Wraps an ObjectBox box of RelationshipObx records, each linking two contact ids, in flow and
 * suspend calls that read, write, delete and count them. The store and box open lazily on first
 * use, so no call order is required. A lookup by one contact matches either id field. A lookup by
 * a pair checks both orders, so a link stored as (A, B) is also found for (B, A).
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import android.util.Log
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.RelationshipObx
import com.ralrevo.plus.data.model.RelationshipObx_
import io.objectbox.Box
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * 关系仓库类
 * 负责关系数据的数据访问操作
 */
class RelationshipRepositoryObx(private val context: Context) {
    
    /**
     * Resolved on first access rather than at construction, so creating the repository does no
     * database work.
     */
    private val boxStore: BoxStore by lazy {
        ObjectBoxDatabase.getInstance(context)
    }
    
    private val relationshipBox: Box<RelationshipObx> by lazy {
        boxStore.boxFor(RelationshipObx::class.java)
    }
    
    /**
     * 获取指定联系人的所有关系
     */
    fun getRelationshipsByContact(contactId: Long): Flow<List<RelationshipObx>> = flow {
        // Matches when the contact is on either side, e.g. contact 7 finds both (7, 3) and (3, 7);
        // the flow emits this one result list and does not follow later changes.
        val query = relationshipBox.query()
            .equal(RelationshipObx_.contactId1, contactId)
            .or()
            .equal(RelationshipObx_.contactId2, contactId)
            .build()
        
        emit(query.find())
    }.flowOn(Dispatchers.IO)
    
    /**
     * 获取所有关系
     */
    fun getAllRelationships(): Flow<List<RelationshipObx>> = flow {
        // Loads every row into memory before emitting it as a single list, logging the count on
        // the way.
        val allRelationships = relationshipBox.all
        Log.d("RelationshipRepositoryObx", "ObjectBox中关系数量: ${allRelationships.size}")
        emit(allRelationships)
    }.flowOn(Dispatchers.IO)
    
    /**
     * 同步获取所有关系
     */
    suspend fun getAllRelationshipsSync(): List<RelationshipObx> {
        return withContext(Dispatchers.IO) {
            relationshipBox.all
        }
    }
    
    /**
     * 根据ID获取关系
     */
    suspend fun getRelationshipById(id: Long): RelationshipObx? {
        return relationshipBox.get(id)
    }
    
    /**
     * 插入或更新关系
     */
    suspend fun insertRelationship(relationship: RelationshipObx): Long {
        // ObjectBox put inserts a new row when the id is 0 and otherwise overwrites the row with
        // that id, returning the id it used, so this also serves as update.
        return relationshipBox.put(relationship)
    }
    
    /**
     * 批量插入关系
     */
    suspend fun insertRelationships(relationships: List<RelationshipObx>): List<Long> {
        // Each element is a separate put, so the returned ids follow the input order one for one.
        return relationships.map { relationshipBox.put(it) }
    }
    
    /**
     * 更新关系
     */
    suspend fun updateRelationship(relationship: RelationshipObx) {
        relationshipBox.put(relationship)
    }
    
    /**
     * 删除关系
     */
    suspend fun deleteRelationship(relationship: RelationshipObx) {
        relationshipBox.remove(relationship)
    }
    
    /**
     * 删除指定联系人之间的关系
     */
    suspend fun deleteRelationshipBetween(contactId1: Long, contactId2: Long) {
        // The forward and reverse queries cover both orders, so for (2, 5) rows stored as (2, 5)
        // and as (5, 2) are removed together; if neither matches, an empty list is removed and
        // nothing changes.
        val query = relationshipBox.query()
            .equal(RelationshipObx_.contactId1, contactId1)
            .and()
            .equal(RelationshipObx_.contactId2, contactId2)
            .build()
        val reverseQuery = relationshipBox.query()
            .equal(RelationshipObx_.contactId1, contactId2)
            .and()
            .equal(RelationshipObx_.contactId2, contactId1)
            .build()
        
        val relationshipsToDelete = query.find() + reverseQuery.find()
        relationshipBox.remove(relationshipsToDelete)
    }
    
    /**
     * 获取关系数量
     */
    suspend fun getRelationshipCount(contactId: Long): Long {
        return withContext(Dispatchers.IO) {
            val query = relationshipBox.query()
                .equal(RelationshipObx_.contactId1, contactId)
                .or()
                .equal(RelationshipObx_.contactId2, contactId)
                .build()
            
            // count() tallies matches inside the query without loading the rows, using the same
            // either-side match as getRelationshipsByContact.
            query.count()
        }
    }
    
    /**
     * 检查两个联系人之间是否存在关系
     */
    suspend fun hasRelationship(contactId1: Long, contactId2: Long): Boolean {
        val query = relationshipBox.query()
            .equal(RelationshipObx_.contactId1, contactId1)
            .and()
            .equal(RelationshipObx_.contactId2, contactId2)
            .build()
        val reverseQuery = relationshipBox.query()
            .equal(RelationshipObx_.contactId1, contactId2)
            .and()
            .equal(RelationshipObx_.contactId2, contactId1)
            .build()
        
        // True if a row exists in either order, e.g. with only (5, 2) stored the pair (2, 5) still
        // gives true.
        return query.count() + reverseQuery.count() > 0
    }
}
