/*
 * Draws a card inside a lazy list item that lists the contacts linked to a note. For each entry in
 * noteContacts it gets a contact flow from ContactViewModel and collects it as Compose state. Each
 * entry becomes a clickable row showing the contact's name, a company fallback or the raw ID, plus
 * an optional remark. Tapping a row passes that entry's contactId to onContactClick. The card and
 * its rows recompose when noteContacts.value is replaced or a collected contact changes.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.NoteContactEntity
import com.ralrevo.plus.viewmodel.ContactViewModel

/**
 * Declared on LazyItemScope, so it can only be called from an item block of a lazy list.
 * noteContacts is read through .value, so assigning a new list to it redraws the card.
 */
@Composable
fun LazyItemScope.ContactCardItem(noteContacts: MutableState<List<NoteContactEntity>>, onContactClick: (Int) -> Unit, contactViewModel: ContactViewModel) {
        // This spacer sits outside the card, giving the gap above it within the same list item.
        Spacer(modifier = Modifier.height(12.dp))
        Card(modifier = Modifier
            .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5)),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            Column(modifier = Modifier
                .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(text = "关联信息", style = MaterialTheme.typography.titleSmall, color = Color(0xFF666666), fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier
                    .height(12.dp)
                )
                // An empty list leaves only the header and its spacer inside the card.
                noteContacts.value.forEach{it->
                    val contactFlow = remember(it.contactId) {
                        // The flow is created once per contactId at this position in the loop.
                        // Recomposing with the same ID reuses the same flow instead of asking the
                        // view model again.
                        contactViewModel.getContactByIdFlow(it.contactId)
                    }
                    // collectAsState without an initial value only works on a StateFlow. The row
                    // therefore shows whatever contact value the flow currently holds.
                    val contact by contactFlow.collectAsState()

                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = {
                                onContactClick(it.contactId)
                            }
                        ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically)
                    {
                        Icon(imageVector = Icons.Default.Person, contentDescription = "关联人", modifier = Modifier.size(20.dp), tint = Color(0xFF999999))
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)){
                            // While the collected value is null, the row shows the raw ID, so it
                            // is never blank.
                            if (contact == null) {
                                Text(
                                    text = "联系人ID: ${it.contactId}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Color(0xFF666666)
                                )
                            }else {
                                // The inner it here is the string being checked, not the loop
                                // entry. Example: name "" and company "X" shows "X"; if both are
                                // empty or null, the fixed fallback text is shown.
                                Text(
                                    text = contact?.name?.takeIf { it.isNotEmpty() } ?: contact?.company?.takeIf { it.isNotEmpty() } ?: "未知" ,
                                    style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF333333), fontWeight = FontWeight.Medium),
                                )
                                // The remark line appears only after the contact has loaded. A
                                // non-null but empty remark still shows its label.
                                if (it.remark != null) {
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        text = "备注: ${it.remark}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color(0xFF4CAF50)
                                    )
                                }
                            }
                        }
                        Icon(
                            imageVector = Icons.Default.ArrowForward,
                            contentDescription = "查看详情",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF999999)
                        )
                    }
                    // Inside the loop the list has at least one element, so last() always finds
                    // one. Rows get a divider with spacing unless the entry equals the last
                    // element, which keeps the final row free of one.
                    if (it != noteContacts.value.last()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Divider()
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }
        }
}
