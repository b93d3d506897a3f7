/*
 * Hands out repository adapters for contacts, categories, follow-ups, relationships and reminders,
 * building each from the Context the caller passes in; nothing is cached or held between calls.
 */
package com.ralrevo.plus.di

import android.content.Context
import com.ralrevo.plus.data.repository.CategoryRepositoryAdapter
import com.ralrevo.plus.data.repository.ContactRepositoryAdapter
import com.ralrevo.plus.data.repository.FollowUpRepositoryAdapter
import com.ralrevo.plus.data.repository.RelationshipRepositoryAdapter
import com.ralrevo.plus.data.repository.ReminderRepositoryAdapter

object ServiceLocator {
    /**
     * A fresh adapter is built on every call, so two calls return two separate instances.
     */
    fun getContactRepository(context: Context) = ContactRepositoryAdapter(context)
    fun getCategoryRepository(context: Context) = CategoryRepositoryAdapter(context)
    fun getFollowUpRepository(context: Context) = FollowUpRepositoryAdapter(context)
    fun getRelationshipRepository(context: Context) = RelationshipRepositoryAdapter(context)
    fun getReminderRepository(context: Context) = ReminderRepositoryAdapter(context)
}
