/*
 * Exposes relationship data as Relationship models by delegating each call to a
 * RelationshipRepositoryObx built from the given Context and converting values through DataMapper.
 * Reads return Flows whose entity lists are re-mapped to model lists on every emission. Writes
 * convert the model to an entity first and then hand it on. Int contact ids are widened to Long
 * before delegation, while getRelationshipCount already takes a Long.
 */
package com.ralrevo.plus.data.repository

import com.ralrevo.plus.data.repository.DataMapper.toRelationshipObx
import com.ralrevo.plus.data.repository.DataMapper.toRelationships
import android.content.Context
import com.ralrevo.plus.data.model.Relationship
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 关系仓库适配器，将ObjectBox仓库的数据转换为Relationship模型
 */
class RelationshipRepositoryAdapter(context: Context) {
    /**
     * Each adapter creates its own underlying repository from the Context it receives.
     */
    private val obxRepository = RelationshipRepositoryObx(context)
    
    // 获取特定联系人的所有关系
    fun getRelationshipsByContact(contactId: Int): Flow<List<Relationship>> {
        // Widening Int to Long is lossless, so contact 42 is queried as 42L.
        return obxRepository.getRelationshipsByContact(contactId.toLong()).map { relationshipsObx ->
            relationshipsObx.toRelationships()
        }
    }
    
    // 获取所有关系
    fun getAllRelationships(): Flow<List<Relationship>> {
        return obxRepository.getAllRelationships().map { relationshipsObx ->
            relationshipsObx.toRelationships()
        }
    }
    
    // 插入关系
    suspend fun insertRelationship(relationship: Relationship): Long {
        val relationshipObx = relationship.toRelationshipObx()
        return obxRepository.insertRelationship(relationshipObx)
    }
    
    // 批量插入关系
    suspend fun insertRelationships(relationships: List<Relationship>): List<Long> {
        // The whole list is converted before the single delegated call, and the returned ids come
        // straight from it.
        val relationshipsObx = relationships.map { it.toRelationshipObx() }
        return obxRepository.insertRelationships(relationshipsObx)
    }
    
    // 更新关系
    suspend fun updateRelationship(relationship: Relationship) {
        val relationshipObx = relationship.toRelationshipObx()
        obxRepository.updateRelationship(relationshipObx)
    }
    
    // 删除关系
    suspend fun deleteRelationship(relationship: Relationship) {
        val relationshipObx = relationship.toRelationshipObx()
        obxRepository.deleteRelationship(relationshipObx)
    }
    
    // 删除两个联系人之间的关系
    suspend fun deleteRelationshipBetween(contactId1: Int, contactId2: Int) {
        // Both ids are widened and passed on in the order given.
        obxRepository.deleteRelationshipBetween(contactId1.toLong(), contactId2.toLong())
    }
    
    // 获取特定联系人的关系数量
    suspend fun getRelationshipCount(contactId: Long): Long {
        return obxRepository.getRelationshipCount(contactId)
    }
}
