/*
 * Renders one lazy-list row as a rounded, full-width card for the contact at a given position. The
 * instance holds the list and the shared selection and category state once. Each invoke call
 * passes that state unchanged into ContactCardContent, so every row reads and writes the same
 * selection sets.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact

class ContactItem(
    private val items: List<Any?>,
    private val selectedContacts: MutableState<Set<Int>>,
    private val existingContactIds: MutableState<Set<Int>>,
    private val selectedCategoryId: MutableState<Int?>,
    private val categories: State<List<Category>?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The entry at index must be a Contact, otherwise this cast throws ClassCastException.
        val contact = items[index] as Contact
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            shape = RoundedCornerShape(12.dp),
            content = { ContactCardContent(
                contact,
                selectedContacts,
                existingContactIds,
                selectedCategoryId,
                categories
            ) }
        )
    }
}
