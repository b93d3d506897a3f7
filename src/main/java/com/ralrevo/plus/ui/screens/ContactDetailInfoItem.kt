/*
 * Renders the basic-information card of a contact detail screen as one lazy-list item. The caller
 * creates the object once and hands in shared state: the contact, its call logs, the permission
 * flags, clipboard, context and coroutine scope. invoke reads these during composition, so a
 * change to any State or MutableState value recomposes the card. The call-log part is built by
 * contactCallLogsSection. Each non-null contact field becomes an InfoRow with a copy action, and
 * the phone and address rows also get a dial or map action. Rows appear in a fixed order: name,
 * phones, email, company, position, address, birthday, remark.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.ui.theme.LightThemeColors
import kotlinx.coroutines.CoroutineScope

/**
 * Owns none of the state it holds; every MutableState is shared with the caller, and the invoke
 * operator lets the object be called like a composable function.
 */
internal class ContactDetailInfoItem(
    private val contactCallLogs: MutableState<List<CallLogEntry>>,
    private val callLogPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val phoneNumbers: List<String>,
    private val callLogPermissionGranted: MutableState<Boolean>,
    private val callLogPermissionRequested: MutableState<Boolean>,
    private val showContactCallLogs: MutableState<Boolean>,
    private val contactState: State<Contact?>,
    private val clipboardManager: ClipboardManager
) {
    /**
     * Each field is read fresh from contactState.value, so a null contact or a null field leaves
     * its row out instead of showing it blank.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Blue when this contact has call logs, grey otherwise
        val callLogsTint = if (contactCallLogs.value.isNotEmpty()) LightThemeColors.Primary else Color(0xFFBDBDBD)
        // The card's call-log section gets the same permission launcher, permission flags and
        // visibility state the caller holds, tinted by callLogsTint.
        InfoCard(
            "基本信息",
            contentLo = contactCallLogsSection(
                callLogPermissionLauncher,
                scope,
                context,
                phoneNumbers,
                callLogPermissionGranted,
                callLogPermissionRequested,
                contactCallLogs,
                showContactCallLogs,
                callLogsTint
            ),
            extraContentLo = {
                // 姓名
                val name = contactState.value?.name
                if (name != null) {
                    // remember rebuilds the copy lambda only when the clipboard, name or context
                    // changes, so recomposition reuses one lambda and its toast always names the
                    // copied value; the other copy lambdas follow the same pattern.
                    val copyName = remember(clipboardManager, name, context) {
                        {
                            clipboardManager.setText(AnnotatedString(name))
                            Toast.makeText(context, "已复制: $name", Toast.LENGTH_SHORT).show()
                        }
                    }
                    InfoRow("姓名", name, Icons.Default.Person, null, copyName)
                } // 电话
                val phone = contactState.value?.phone
                if (phone != null) {
                    val rawContact = contactState.value
                    // Phones are stored as one semicolon-separated string; empty pieces are kept
                    // here so their positions can still be matched against the labels.
                    val phonePieces = phone.split(";").map { it.trim() }
                    // Only non-empty numbers get rows; for example "123; ;456" gives pieces
                    // ["123","","456"] and rows for 123 and 456.
                    val phoneList = phonePieces.filter { it.isNotEmpty() }
                    // Labels are split the same way, and the labels at the positions of empty
                    // phone pieces are dropped too, so each label stays with its own number.
                    val labelsList =
                        (rawContact?.phoneLabels?.split(";")?.map { it.trim() } ?: emptyList())
                            .filterIndexed { i, _ -> phonePieces.getOrNull(i)?.isNotEmpty() != false }
                    // With labels "Home;Work;Mobile", index 1 is dropped and ["Home","Mobile"]
                    // lines up with the two numbers; labels past the last phone piece are kept
                    // because getOrNull yields null there. A missing or blank label falls back to
                    // 电话 for a single number, or to 电话1, 电话2 and so on by position.
                    phoneList.forEachIndexed { index, num ->
                        val label =
                            labelsList.getOrNull(index)?.takeIf { it.isNotBlank() } ?: if (phoneList.size == 1) "电话" else "电话${index + 1}"
                        // Keyed on the number so each row dials its own number. With the call
                        // permission the call is placed directly; without it the dialer opens with
                        // the number.
                        val callPhone = remember(num, context) {
                            {
                                makeCall(context, num)
                            }
                        }
                        // Keyed on the number like callPhone, so each row copies its own number.
                        val copyPhone = remember(clipboardManager, num, context) {
                            {
                                clipboardManager.setText(AnnotatedString(num))
                                Toast.makeText(context, "已复制: $num", Toast.LENGTH_SHORT).show()
                            }
                        }
                        // Phone rows pass both callPhone and copyPhone, plus a phone icon as the
                        // extra argument.
                        InfoRow(label, num, Icons.Default.Phone, callPhone, copyPhone, Icons.Default.Phone)
                    }
                }
                // 邮箱
                val email = contactState.value?.email
                if (email != null) {
                    val copyEmail = remember(clipboardManager, email, context) {
                        {
                            clipboardManager.setText(AnnotatedString(email))
                            Toast.makeText(context, "已复制: $email", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Email, company and position rows pass null in place of an action, leaving
                    // the copy lambda as their only handler.
                    InfoRow("邮箱", email, Icons.Default.Email, null, copyEmail)
                } // 公司
                val company = contactState.value?.company
                if (company != null) {
                    val copyCompany = remember(clipboardManager, company, context) {
                        {
                            clipboardManager.setText(AnnotatedString(company))
                            Toast.makeText(context, "已复制: $company", Toast.LENGTH_SHORT).show()
                        }
                    }
                    InfoRow("公司", company, Icons.Default.Home, null, copyCompany)
                } // 职位
                val position = contactState.value?.position
                if (position != null) {
                    val copyPosition = remember(clipboardManager, position, context) {
                        {
                            clipboardManager.setText(AnnotatedString(position))
                            Toast.makeText(context, "已复制: $position", Toast.LENGTH_SHORT).show()
                        }
                    }
                    InfoRow("职位", position, Icons.Default.Person, null, copyPosition)
                } // 地址
                val address = contactState.value?.address
                if (address != null) {
                    // Keyed on the address, so the lambda is rebuilt and the address re-encoded
                    // whenever the contact's address changes.
                    val mapAddress = remember(context, address) {
                        {
                            // Uri.encode percent-escapes spaces and reserved characters so the
                            // address forms one query value; for example "1 Main St" becomes
                            // "1%20Main%20St".
                            val encodedAddress = Uri.encode(address)
                            // A geo URI with coordinates 0,0 and a q parameter asks a map app to
                            // search for the address rather than open a fixed point.
                            val mapIntent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=$encodedAddress")
                            )
                            try {
                                context.startActivity(mapIntent)
                            } catch (_: Exception) {
                                val webIntent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://www.google.com/maps/search/?api=1&query=$encodedAddress")
                                )
                                try {
                                    context.startActivity(webIntent)
                                } catch (_: Exception) {
                                    Toast.makeText(context, "无法打开地图", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    val copyAddress = remember(clipboardManager, address, context) {
                        {
                            clipboardManager.setText(AnnotatedString(address))
                            Toast.makeText(context, "已复制: $address", Toast.LENGTH_SHORT).show()
                        }
                    }
                    InfoRow("地址", address, Icons.Default.LocationOn, mapAddress, copyAddress, null)
                } // 生日
                val birthday = contactState.value?.birthday
                if (birthday != null) {
                    // Comparing with true treats a null flag as false, so a birthday without the
                    // flag is labelled solar (公历).
                    val isLunar = contactState.value?.birthdayIsLunar == true
                    val birthdayLabel = if (isLunar) "生日（农历）" else "生日（公历）"
                    // The copy lambda is not keyed on the calendar label, since only the birthday
                    // text is copied.
                    val copyBirthday = remember(clipboardManager, birthday, context) {
                        {
                            clipboardManager.setText(AnnotatedString(birthday))
                            Toast.makeText(context, "已复制: $birthday", Toast.LENGTH_SHORT).show()
                        }
                    }
                    InfoRow(birthdayLabel, birthday, Icons.Default.DateRange, null, copyBirthday)
                } // 备注
                val remark = contactState.value?.remark
                if (remark != null) {
                    val copyRemark = remember(clipboardManager, remark, context) {
                        {
                            clipboardManager.setText(AnnotatedString(remark))
                            Toast.makeText(context, "已复制: $remark", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // The remark row alone passes TextAlign.Start as its text alignment.
                    InfoRow("备注", remark, Icons.Default.Info, null, copyRemark, null, TextAlign.Start)
                }
            }
        )
    }
}
