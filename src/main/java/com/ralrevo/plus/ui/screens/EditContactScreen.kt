/*
 * Edits one existing contact. A change of contactId asks the view model to load it, and each
 * non-null selectedContact it emits is copied into local remembered state, which every form
 * section reads and updates through callbacks. A spinner shows while no contact is present. On
 * save, the local state is turned back into a copy of the loaded contact: phones and labels are
 * joined with "; ", blank text becomes null, and birthday settings are reset when there is no
 * birthday. That copy goes to saveContact in a coroutine, together with onBack, unless
 * ActivationManager reports read-only mode.
 */
package com.ralrevo.plus.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.utils.ReminderPrefs
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
import java.time.LocalDateTime
import kotlinx.coroutines.launch

/**
 * Both view models default to instances built by their own Factory with the current Context, so
 * callers may pass only contactId and onBack; contactId is used only to drive loadContact.
 */
@Composable
fun EditContactScreen(
    contactId: Int,
    onBack: () -> Unit,
    onManageCategoriesClick: () -> Unit = {},
    model: ContactViewModel = androidx.lifecycle.viewmodel.compose.viewModel(factory = ContactViewModel.Factory(LocalContext.current))
) {
    val context = LocalContext.current
    val contact by model.selectedContact.collectAsState()
    // Categories come from a separate view model, and the list is passed to CategorySection
    // unchanged.
    val categoryViewModel: CategoryViewModel = androidx.lifecycle.viewmodel.compose.viewModel(factory = CategoryViewModel.Factory(LocalContext.current))
    val categories by categoryViewModel.allCategories.collectAsState()
    
    var name by remember { mutableStateOf("") }
    // phones and phoneLabels are parallel lists, where the label for phones[i] is phoneLabels[i].
    // The load step pads the labels to at least the phone count, and the save step reads labels by
    // phone index with getOrNull.
    val phones = remember { mutableStateListOf<String>() }
    val phoneLabels = remember { mutableStateListOf<String>() }
    var email by remember { mutableStateOf("") }
    var company by remember { mutableStateOf("") }
    var position by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var birthday by remember { mutableStateOf("") }
    // These values only matter until the contact arrives, because the load effect overwrites every
    // field below with the contact's own values.
    var birthdayReminderEnabled by remember { mutableStateOf(true) }
    var birthdayIsLunar by remember { mutableStateOf(false) }
    // The reminder time and advance days start from ReminderPrefs; after loading, a contact with a
    // null reminder time gets "09:00" instead of the preference.
    var birthdayReminderTime by remember { mutableStateOf(ReminderPrefs.getBirthdayDefaultTime(context)) }
    var birthdayAdvanceDays by remember { mutableIntStateOf(ReminderPrefs.getBirthdayAdvanceDays(context)) }
    var remark by remember { mutableStateOf("") }
    var selectedCategoryId by remember { mutableStateOf<Int?>(null) }
    
    var categoryExpanded by remember { mutableStateOf(false) }
    // Toggled through BirthdaySection, which decides when the date picker dialog is shown.
    var showBirthdayDatePicker by remember { mutableStateOf(false) }
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    
    // 解析生日为日期
    val birthdayDate =
        if (birthday.isNotEmpty()) {
            // The birthday is parsed again on every recomposition. "1990-05-12" splits into three
            // parts and yields epoch millis; "1990-05" gives null from the size check, and a
            // non-numeric part throws NumberFormatException, which the catch turns into null.
            try {
                val parts = birthday.split("-")
                if (parts.size == 3) {
                    val year = parts[0].toInt()
                    val month = parts[1].toInt()
                    val day = parts[2].toInt()
                    val calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
                    // Calendar months are zero-based, so "1990-05-12" becomes month 4. The time of
                    // day comes from the current clock, in UTC, the zone the picker reads.
                    calendar.set(year, month - 1, day)
                    calendar.timeInMillis
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    
    // The picker state is remembered, so its initial selection is taken when the state is first
    // created. On that first pass birthday is still empty, so the picker starts with no selection
    // even after the contact loads.
    val birthdayDatePickerState = rememberDatePickerState(
        initialSelectedDateMillis = birthdayDate
    )
    
    // Remembered so the formatter is not rebuilt on each recomposition.
    val dateFormat = remember {
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
    }
    
    // Keyed on contactId, so navigating to another id with the same screen instance reloads that
    // contact.
    LaunchedEffect(contactId) {
        model.loadContact(contactId)
    }
    
    // Keyed on contact, so every new emission of selectedContact replaces all local fields,
    // including edits the user has not saved yet.
    LaunchedEffect(contact) {
        contact?.let {
            name = it.name
            phones.clear()
            phoneLabels.clear()
            
            // 分割多个电话号码
            val phoneList = it.phone?.split(";")?.map { p -> p.trim() }?.filter { p -> p.isNotEmpty() } ?: emptyList()
            val labelList = it.phoneLabels?.split(";")?.map { l -> l.trim() } ?: emptyList()
            
            // A contact with no phones still gets one blank row, so PhoneSection always has a
            // field to type into.
            if (phoneList.isEmpty()) {
                phones.add("")
                phoneLabels.add("")
            } else {
                phones.addAll(phoneList)
                phoneLabels.addAll(labelList)
                // 确保标签数量与电话数量一致
                while (phoneLabels.size < phoneList.size) {
                    phoneLabels.add("")
                }
            }
            
            email = it.email ?: ""
            company = it.company ?: ""
            position = it.position ?: ""
            address = it.address ?: ""
            selectedCategoryId = it.categoryId
            birthday = it.birthday ?: ""
            birthdayReminderEnabled = it.birthdayReminderEnabled
            birthdayIsLunar = it.birthdayIsLunar
            birthdayReminderTime = it.birthdayReminderTime ?: "09:00"
            birthdayAdvanceDays = it.birthdayAdvanceDays
            remark = it.remark ?: ""
        }
    }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = { EditContactTitle() },
                navigationIcon = { BackNavigationIcon(onClick = onBack) }
            )
        }
    ) { paddingValues ->
        if (contact == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                verticalArrangement = Arrangement.Top
            ) {
                // weight(1f) gives the list all the height left over, which keeps the save button
                // pinned below it instead of scrolling away.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    item {
                        NameSection(name = name, onNameChange = { name = it })
                    }
                    
                    item {
                        PhoneSection(
                            phones = phones,
                            phoneLabels = phoneLabels
                        )
                    }
                    
                    item {
                        EmailSection(email = email, onEmailChange = { email = it })
                    }
                    
                    item {
                        CompanySection(company = company, onCompanyChange = { company = it })
                    }
                    
                    item {
                        PositionSection(position = position, onPositionChange = { position = it })
                    }
                    
                    item {
                        AddressSection(
                            address = address,
                            onAddressChange = { address = it }
                        )
                    }
                    
                    item {
                        CategorySection(
                            categories = categories,
                            selectedCategoryId = selectedCategoryId,
                            onSelectedCategoryChange = { selectedCategoryId = it },
                            expanded = categoryExpanded,
                            onExpandedChange = { categoryExpanded = it },
                            onManageClick = onManageCategoriesClick
                        )
                    }
                    
                    item {
                        BirthdaySection(
                            birthday = birthday,
                            onBirthdayChange = { birthday = it },
                            showDatePicker = showBirthdayDatePicker,
                            onShowDatePickerChange = { showBirthdayDatePicker = it },
                            datePickerState = birthdayDatePickerState
                        )
                    }
                    
                    // The lunar toggle and reminder switch are added only while a birthday is
                    // entered. Clearing the birthday removes these items but keeps their state,
                    // and the save step then resets it.
                    if (birthday.isNotBlank()) {
                        item {
                            LunarSection(isLunar = birthdayIsLunar, onIsLunarChange = { birthdayIsLunar = it })
                        }
                
                        item {
                            ReminderEnabledSection(
                                reminderEnabled = birthdayReminderEnabled,
                                onReminderEnabledChange = { birthdayReminderEnabled = it }
                            )
                        }
                    }
                    
                    // 仅在有生日且启用了提醒时显示详细设置
                    if (birthday.isNotBlank() && birthdayReminderEnabled) {
                        // Time and advance-day settings need both a birthday and an enabled
                        // reminder, which matches the conditions used when building
                        // updatedContact.
                        item {
                            ReminderTimeSection(
                                time = birthdayReminderTime,
                                onTimeChange = { birthdayReminderTime = it }
                            )
                        }
                        
                        item {
                            AdvanceDaysSection(
                                days = birthdayAdvanceDays,
                                onDaysChange = { birthdayAdvanceDays = it }
                            )
                        }
                    }
                    
                    item {
                        RemarkSection(remark = remark, onRemarkChange = { remark = it })
                    }
                }
                
                Button(
                    onClick = {
                        if (ActivationManager.isReadOnlyMode) {
                            Toast.makeText(context, "试用期已结束，请激活后再编辑联系人", Toast.LENGTH_LONG).show()
                            return@Button
                        }
                        if (name.isNotBlank()) {
                            // 过滤空的电话号码，合并多个电话号码（用分号分隔）
                            val validPhones = phones.indices.filter { phones[it].isNotBlank() }
                            val phoneNumbers = validPhones.map { phones[it].replace(" ", "").replace("-", "") }.joinToString("; ")
                            val labels = validPhones.map { phoneLabels.getOrNull(it) ?: "" }.joinToString("; ")
                            
                            // This branch is composed only while contact is non-null. copy keeps
                            // every field not listed here at its loaded value.
                            val updatedContact = contact!!.copy(
                                name = name.trim(),
                                phone = phoneNumbers.ifEmpty { null },
                                phoneLabels = labels.ifEmpty { null },
                                email = email.ifBlank { null },
                                company = company.ifBlank { null },
                                position = position.ifBlank { null },
                                address = address.ifBlank { null },
                                birthday = birthday.ifBlank { null },
                                birthdayReminderEnabled = if (birthday.isNotBlank()) birthdayReminderEnabled else true,
                                birthdayIsLunar = if (birthday.isNotBlank()) birthdayIsLunar else false,
                                birthdayReminderTime = if (birthday.isNotBlank() && birthdayReminderEnabled) birthdayReminderTime else null,
                                birthdayAdvanceDays = if (birthday.isNotBlank() && birthdayReminderEnabled) birthdayAdvanceDays else 0,
                                categoryId = selectedCategoryId,
                                remark = remark.ifBlank { null },
                                updatedAt = LocalDateTime.now()
                            )
                            // saveContact runs in the screen's remembered scope and receives
                            // onBack, so leaving the screen is left to that function rather than
                            // done here.
                            coroutineScope.launch {
                                saveContact(model, updatedContact, onBack)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 16.dp)
                        .height(50.dp),
                    enabled = name.isNotBlank() && !ActivationManager.isReadOnlyMode
                ) {
                    SaveButtonLabel()
                }
            }
        }
    }
}
