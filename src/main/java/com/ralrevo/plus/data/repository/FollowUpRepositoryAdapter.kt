/*
 * Bridges callers that work with Int ids and FollowUp entities to FollowUpRepositoryObx, which
 * works with Long ids and FollowUpObx records. Each method widens the id with toLong or converts
 * the entity through the DataMapper extensions, forwards the call, and maps any result back,
 * passing null through unchanged.
 */
package com.ralrevo.plus.data.repository

import com.ralrevo.plus.data.repository.DataMapper.toFollowUp
import com.ralrevo.plus.data.repository.DataMapper.toFollowUpObx
import com.ralrevo.plus.data.repository.DataMapper.toFollowUps
import android.content.Context
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpObx
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * FollowUp仓库适配器：将ObjectBox的FollowUpObx转换为FollowUp Entity
 */
class FollowUpRepositoryAdapter(context: Context) {
    private val obxRepository = FollowUpRepositoryObx(context)
    
    fun getFollowUpsByContact(contactId: Int): Flow<List<FollowUp>> {
        // Each emitted list is converted as a whole, so every emission of the underlying Flow
        // reaches subscribers as a new FollowUp list.
        return obxRepository.getFollowUpsByContact(contactId.toLong()).map { followUps ->
            followUps.toFollowUps()
        }
    }
    
    suspend fun insertFollowUp(followUp: FollowUp): Long {
        val followUpObx = followUp.toFollowUpObx()
        return obxRepository.insertFollowUp(followUpObx)
    }
    
    suspend fun getFollowUpById(id: Int): FollowUp? {
        val followUpObx = obxRepository.getFollowUpById(id.toLong())
        // A missing record yields null here instead of a conversion attempt.
        return followUpObx?.let { it.toFollowUp() }
    }
    
    suspend fun updateFollowUp(followUp: FollowUp) {
        val followUpObx = followUp.toFollowUpObx()
        obxRepository.updateFollowUp(followUpObx)
    }
    
    suspend fun deleteFollowUp(followUp: FollowUp) {
        val followUpObx = followUp.toFollowUpObx()
        obxRepository.deleteFollowUp(followUpObx)
    }
    
    suspend fun getMaxFollowDateByContact(contactId: Int): Long? {
        // The Long is returned exactly as the ObjectBox repository gives it, with no mapping and
        // null kept as null.
        return obxRepository.getMaxFollowDateByContact(contactId.toLong())
    }
    
    suspend fun getLatestFollowUpByContact(contactId: Int): FollowUp? {
        val followUpObx = obxRepository.getLatestFollowUpByContact(contactId.toLong())
        return followUpObx?.let { it.toFollowUp() }
    }
}
