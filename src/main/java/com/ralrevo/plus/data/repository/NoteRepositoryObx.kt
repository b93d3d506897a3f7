/*
 * Reads and writes NoteObx records in an ObjectBox box taken from the shared ObjectBoxDatabase
 * store on first use. Each method returning a Flow runs one query on Dispatchers.IO, emits one
 * result and completes, so callers must collect again to see later changes. Most list queries put
 * pinned notes first, then sort by updatedAt with the newest first. Insert and update set
 * timestamps before put, which moves an edited note to the top of those orderings.
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.NoteObx
import com.ralrevo.plus.data.model.NoteObx_
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.query.QueryBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class NoteRepositoryObx(private val context: Context) {
    
    /**
     * Resolved on first access, so constructing the repository does not open the store; noteBox is
     * built from it afterwards.
     */
    private val boxStore: BoxStore by lazy {
        ObjectBoxDatabase.getInstance(context)
    }
    
    private val noteBox: Box<NoteObx> by lazy {
        boxStore.boxFor(NoteObx::class.java)
    }
    
    fun getAllNotes(): Flow<List<NoteObx>> = flow {
        val notes = noteBox.query()
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build()
            .find()
        emit(notes)
    }.flowOn(Dispatchers.IO)
    
    fun getNoteByIdFlow(id: Long): Flow<NoteObx?> = flow {
        val note = noteBox.get(id)
        emit(note)
    }.flowOn(Dispatchers.IO)
    
    suspend fun getNoteById(id: Long): NoteObx? {
        return noteBox.get(id)
    }
    
    /**
     * Unlike getAllNotes, this ignores pinning and sorts by ascending id.
     */
    suspend fun getAllNotesSync(): List<NoteObx> {
        return withContext(Dispatchers.IO) {
            noteBox.query()
                .order(NoteObx_.id)
                .build()
                .find()
        }
    }
    
    /**
     * createdAt and updatedAt come from two separate clock reads, so they can differ by a
     * millisecond; put returns the id the note was stored under.
     */
    suspend fun insertNote(note: NoteObx): Long {
        note.createdAt = System.currentTimeMillis()
        note.updatedAt = System.currentTimeMillis()
        return noteBox.put(note)
    }
    
    suspend fun updateNote(note: NoteObx) {
        note.updatedAt = System.currentTimeMillis()
        noteBox.put(note)
    }
    
    suspend fun deleteNote(note: NoteObx) {
        noteBox.remove(note)
    }
    
    suspend fun deleteNoteById(id: Long) {
        noteBox.remove(id)
    }
    
    /**
     * Matches when either title or content contains query, case-sensitively, so searching "plan"
     * misses a title "Plan".
     */
    fun searchNotes(query: String): Flow<List<NoteObx>> = flow {
        val notes = noteBox.query()
            .contains(NoteObx_.title, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .or()
            .contains(NoteObx_.content, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build()
            .find()
        emit(notes)
    }.flowOn(Dispatchers.IO)
    
    fun getPinnedNotes(): Flow<List<NoteObx>> = flow {
        val notes = noteBox.query()
            .equal(NoteObx_.isPinned, true)
            .orderDesc(NoteObx_.updatedAt)
            .build()
            .find()
        emit(notes)
    }.flowOn(Dispatchers.IO)
    
    fun getNotesByCategoryId(categoryId: Long): Flow<List<NoteObx>> = flow {
        val notes = noteBox.query()
            .equal(NoteObx_.categoryId, categoryId)
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build()
            .find()
        emit(notes)
    }.flowOn(Dispatchers.IO)
    
    /**
     * Selects notes with a null categoryId, which getNotesByCategoryId never returns because it
     * filters on a Long value.
     */
    fun getUncategorizedNotes(): Flow<List<NoteObx>> = flow {
        val notes = noteBox.query()
            .isNull(NoteObx_.categoryId)
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build()
            .find()
        emit(notes)
    }.flowOn(Dispatchers.IO)
}
