/*
 * Extension that builds a full NoteContactObx from the entity's id, note id, contact id, remark
 * and creation time and puts it in a viewModelScope coroutine, overwriting the row with that id.
 */
package com.ralrevo.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.ralrevo.plus.data.model.NoteContactEntity
import com.ralrevo.plus.data.model.NoteContactObx
import kotlinx.coroutines.launch

// 保存联系人备注
fun NoteViewModel.updateContactRemark(noteContact: NoteContactEntity) {
    viewModelScope.launch {
        val noteContactObx = NoteContactObx(
            noteContact.id,
            noteContact.noteId,
            noteContact.contactId,
            noteContact.remark,
            noteContact.createdAt
        )
        noteContactBox.put(noteContactObx)
    }
}
