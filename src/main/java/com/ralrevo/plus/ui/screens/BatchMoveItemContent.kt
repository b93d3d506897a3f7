/*
 * Draws one selectable contact row for a batch-move list, and looks up the colour and name of each
 * contact's category. The selection is a shared MutableState holding a read-only set of contact
 * ids. The row click and the checkbox both build a new set and assign it, so Compose sees the
 * change and every row that reads the set recomposes. The category swatch and label find the
 * category by id in the shared category list. When nothing matches, they fall back to gray and the
 * ungrouped label.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt

import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact

@Composable
internal fun BatchMoveItemContent(
    contact: Contact,
    selectedContactIdsDelegate: MutableState<Set<Int>>,
    allCategoriesDelegate: State<List<Category>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Toggle this contact's membership in the selection
                val selected = selectedContactIdsDelegate.value
                // The minus and plus operators return new sets, and assigning one is what triggers
                // recomposition. For example, with a selection of {3, 5}, tapping contact 5 gives
                // {3} and tapping contact 7 gives {3, 5, 7}.
                selectedContactIdsDelegate.value =
                    if (selected.contains(contact.id)) selected - contact.id else selected + contact.id
            }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox reports its target state, so it adds or removes the id rather than
        // toggling. Adding an id that is already present leaves the set unchanged.
        Checkbox(
            checked = selectedContactIdsDelegate.value.contains(contact.id),
            onCheckedChange = { checked ->
                val selected = selectedContactIdsDelegate.value
                selectedContactIdsDelegate.value =
                    if (checked) selected + contact.id else selected - contact.id
            }
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = contact.name,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A null phone shows as empty text, but it still takes a slot in the spaced row.
                Text(
                    text = contact.phone ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
                // The separator appears only beside a real number, so both a null and an empty
                // phone skip it.
                if (contact.phone?.isNotEmpty() == true) {
                    Text(
                        text = "|",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.LightGray
                    )
                }
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            color = getCategoryColor(allCategoriesDelegate, contact.categoryId),
                            shape = RoundedCornerShape(2.dp)
                        )
                )
                Text(
                    text = getCategoryName(allCategoriesDelegate, contact.categoryId),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
        }
    }
}

/** The colour of the category with this id; no category, an unknown id or a bad colour give gray. */
internal fun getCategoryColor(allCategories: State<List<Category>>, categoryId: Int?): Color {
    // find returns the first match, so duplicate ids resolve to the earlier category. No match, or
    // a null colour, returns gray before any parsing.
    val color = allCategories.value.find { it.id == categoryId }?.color ?: return Color.Gray
    // toColorInt parses strings such as "#FF8800" and throws on text it cannot read, and that
    // error becomes gray here.
    return try {
        Color(color.toColorInt())
    } catch (e: Exception) {
        Color.Gray
    }
}

/** The name of the category with this id; no category or an unknown id give the ungrouped label. */
internal fun getCategoryName(allCategories: State<List<Category>>, categoryId: Int?): String =
    allCategories.value.find { it.id == categoryId }?.name ?: "未分组"
