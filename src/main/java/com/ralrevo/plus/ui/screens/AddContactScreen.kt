/*
 * Builds the Compose screen for adding one contact: form values live in remembered state holders,
 * are edited through a LazyColumn under a top bar, and on save are turned into a Contact that goes
 * to ContactViewModel.insertContact before onBack is called. Several flows feed the same state. A
 * call-log pick writes a number into the last phone slot and may open the duplicate dialog.
 * Business-card recognition runs from camera (after a permission request) or gallery, through
 * launchCrop and the uCrop launcher, to unshown handlers that receive the progress, result and
 * form holders. The duplicate dialog then either fills the form, updates an existing contact or
 * adds numbers to it. Every dialog is drawn after the Scaffold, whenever its boolean state is
 * true.
 */
package com.ralrevo.plus.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.CallLog
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.utils.BusinessCardRecognizer
import com.ralrevo.plus.utils.ReminderPrefs
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
import com.yalantis.ucrop.UCrop
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Creates an empty .jpg for the camera to write into. The name is "JPEG_<yyyyMMdd_HHmmss>_" plus
 * the random digits File.createTempFile adds, and the file goes in the app-specific external
 * Pictures directory. If getExternalFilesDir returns null, createTempFile falls back to the system
 * temp directory. I/O failures propagate to the caller.
 */
private fun createImageFile(context: Context): File {
    // The timestamp uses the device locale and time zone, for example "20240101_093005"; it only
    // makes names readable, since createTempFile already keeps them unique.
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
}

/**
 * Renders the add-contact form and owns all of its state and launchers. initialCategoryId
 * preselects the category and initialPhone fills the first phone slot. Neither is read again after
 * the first composition, because both are captured inside remember blocks. viewModel is created
 * through ContactViewModel.Factory by default, so callers may inject their own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddContactScreen(
    onBack: () -> Unit,
    onImportClick: () -> Unit = {},
    onCsvImportClick: () -> Unit = {},
    onManageCategoriesClick: () -> Unit = {},
    initialCategoryId: Int? = null,
    initialPhone: String? = null,
    viewModel: ContactViewModel = viewModel(
        factory = ContactViewModel.Factory(LocalContext.current)
    )
) {
    // The same context is used for Toasts, permission checks, FileProvider URIs, cache files and
    // the viewModel calls, so it must stay valid while launched coroutines run.
    val context = LocalContext.current
    // Scope tied to this composition; the coroutines launched from callbacks (call-log loading,
    // crop, camera, gallery and dialog actions) are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // 加载分类数据
    val categoryViewModel: CategoryViewModel = viewModel(
        factory = CategoryViewModel.Factory(context)
    )
    // collectAsState starts from the flow's current value, so the list may be empty at first. The
    // category button then shows "未分类" even when initialCategoryId is set, until a list containing
    // that id arrives.
    val categories by categoryViewModel.allCategories.collectAsState()

    // The save button is enabled only while this is non-blank, and it is trimmed when saved.
    val name = remember { mutableStateOf("") }
    // 电话号码列表：如果有初始电话号码，则使用它
    val phones = remember {
        // phones always starts with exactly one entry, either the given number or an empty string,
        // so the last-slot writes from the call-log flow have an index to target.
        mutableStateListOf(if (!initialPhone.isNullOrEmpty()) initialPhone else "")
    }
    
    // 电话号码标签列表：存储每个电话号码的标签
    // 与 phones 列表的索引一一对应
    val phoneLabels = remember { mutableStateListOf<String>("") }
    
    // email, company, position, address and remark are saved as null when blank rather than as
    // empty strings.
    val email = remember { mutableStateOf("") }
    val company = remember { mutableStateOf("") }
    val position = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    // Held as "year-month-day" without zero padding, for example "1990-3-5". An empty string means
    // no birthday, which hides the lunar and reminder rows and makes save ignore the reminder
    // fields.
    val birthday = remember { mutableStateOf("") }
    // Starts enabled, so a new birthday gets a reminder unless the user switches it off.
    val birthdayReminderEnabled = remember { mutableStateOf(true) }
    val birthdayIsLunar = remember { mutableStateOf(false) }
    // 提醒时间（默认值从 ReminderPrefs 读取）
    val birthdayReminderTime = remember { mutableStateOf(ReminderPrefs.getBirthdayDefaultTime(context)) }
    // 提前天数（默认值从 ReminderPrefs 读取）
    val birthdayAdvanceDays = remember { mutableIntStateOf(ReminderPrefs.getBirthdayAdvanceDays(context)) }
    val remark = remember { mutableStateOf("") }
    // null means "未分类"; the category menu can set it back to null explicitly.
    val selectedCategoryId = remember { mutableStateOf<Int?>(initialCategoryId) }
    val expandedCategoryMenu = remember { mutableStateOf(false) }
    val showImageMenu = remember { mutableStateOf(false) }
    val showOcrProgress = remember { mutableStateOf(false) }
    // Besides feeding the result dialog, this value being non-null is how the duplicate dialog
    // tells the card recognition flow apart from the call-log flow, so it is cleared only once
    // either flow is finished.
    val recognizedInfo = remember { mutableStateOf<BusinessCardRecognizer.RecognizedContactInfo?>(null) }
    val showRecognitionResult = remember { mutableStateOf(false) }
    // Holds the FileProvider URI handed to the camera, because the capture result does not return
    // the image location.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val showCallLogDialog = remember { mutableStateOf(false) }
    // Each entry is (number, call type, time text); the type is matched against CallLog.Calls
    // constants in the picker dialog.
    val callLogs = remember { mutableStateOf<List<Triple<String, Int, String>>>(emptyList()) }
    // The duplicate dialog needs both this and showDuplicateDialog. Setting only the flag shows
    // nothing.
    val duplicateContact = remember { mutableStateOf<Contact?>(null) }
    val showDuplicateDialog = remember { mutableStateOf(false) }
    // Only opens the dialog; the birthday string changes when the picker is confirmed or cleared.
    val showBirthdayPicker = remember { mutableStateOf(false) }

    // 将识别结果填入表单，随后关闭识别结果对话框
    fun fillRecognizedInfo() {
        if (recognizedInfo.value!!.name.isNotEmpty()) {
            name.value = recognizedInfo.value!!.name
        }
        if (recognizedInfo.value!!.phones.isNotEmpty()) {
            phones.clear()
            phoneLabels.clear()
            recognizedInfo.value!!.phones.forEach { phone ->
                phones.add(phone)
                phoneLabels.add(recognizedInfo.value!!.phoneLabels[phone] ?: "")
            }
        }
        if (recognizedInfo.value!!.company.isNotEmpty()) {
            company.value = recognizedInfo.value!!.company
        }
        if (recognizedInfo.value!!.position.isNotEmpty()) {
            position.value = recognizedInfo.value!!.position
        }
        if (recognizedInfo.value!!.email.isNotEmpty()) {
            email.value = recognizedInfo.value!!.email
        }
        if (recognizedInfo.value!!.address.isNotEmpty()) {
            address.value = recognizedInfo.value!!.address
        }
        if (recognizedInfo.value!!.website.isNotEmpty()) {
            // 网址没有单独字段，写到备注最前面
            remark.value = "网址: " + recognizedInfo.value!!.website +
                (if (remark.value.isNotEmpty()) "\n" + remark.value else "")
        }
        showRecognitionResult.value = false
        recognizedInfo.value = null
    }

    // 从 Uri 解码图片，最长边超过 maxSize 时按比例缩小
    fun decodeBitmapFromUri(context: Context, uri: Uri, maxSize: Int = 3000): Bitmap? {
        return try {
            var bitmap: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.isMutableRequired = true
                    val width = info.size.width
                    val height = info.size.height
                    val maxDimension = maxOf(width, height)
                    if (maxDimension > maxSize) {
                        val scale = maxSize.toFloat() / maxDimension
                        decoder.setTargetSize(
                            (width * scale).toInt().coerceAtLeast(1),
                            (height * scale).toInt().coerceAtLeast(1)
                        )
                    }
                }
            } else {
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            }
            if (bitmap != null) {
                val maxDimension = maxOf(bitmap.width, bitmap.height)
                if (maxDimension > maxSize) {
                    val scale = maxSize.toFloat() / maxDimension
                    bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * scale).toInt().coerceAtLeast(1),
                        (bitmap.height * scale).toInt().coerceAtLeast(1),
                        true
                    )
                }
            }
            bitmap
        } catch (e: Exception) {
            Log.e("OCR_ERROR", "decode bitmap failed", e)
            null
        }
    }

    // 清理裁剪过程中在缓存目录生成的临时文件
    fun cleanupCropTempFiles(context: Context) {
        runCatching {
            context.cacheDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("source_") || file.name.startsWith("cropped_")) {
                    file.delete()
                }
            }
        }
    }

    // 通讯记录权限请求器
    val callLogPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Reached only after the system grants READ_CALL_LOG. It loads the logs the same way
            // as the top-bar button does when permission already exists, then opens the picker.
            scope.launch {
                callLogs.value = viewModel.getRecentCallLogs(context)
                showCallLogDialog.value = true
            }
        } else {
            // On denial the picker is not opened, and the next tap on the call icon asks for the
            // permission again.
            Toast.makeText(context, "需要通话记录权限才能使用此功能", Toast.LENGTH_SHORT).show()
        }
    }

    // 根据 birthday 字符串计算初始毫秒（若无效则为 null）
    val birthdayMillis = remember(birthday.value) {
        // Turns the stored birthday back into picker millis. For example, "1990-3-5" splits into
        // three parts and becomes year 1990, month index 2 and day 5. A string without exactly
        // three parts gives null, and so does one whose parts fail toInt, through the catch.
        if (birthday.value.isNotEmpty()) {
            try {
                val parts = birthday.value.split("-")
                if (parts.size == 3) {
                    // The picker reads its millis as a UTC date.
                    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    // Calendar months are zero-based, hence the minus one; hour, minute and second
                    // are not set here, so they keep the values of the moment the Calendar was
                    // created.
                    cal.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt())
                    cal.timeInMillis
                } else null
            } catch (e: Exception) { null }
        } else null
    }

    // The picker state reads initialSelectedDateMillis when it is first created. Later changes of
    // birthdayMillis are not pushed into it, so the picker keeps whatever date it last held.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = birthdayMillis
    )

    // 裁剪结果处理
    val cropLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // UCrop.getOutput reads the destination URI that uCrop put into the result intent,
            // which is the cropped_ file prepared in launchCrop.
            val resultUri = UCrop.getOutput(result.data!!)
            if (resultUri != null) {
                scope.launch {
                    // The cropped image URI goes to handleCropResult together with the progress
                    // flag and the two recognition state holders. The result dialog appears only
                    // when showRecognitionResult and recognizedInfo are both set.
                    handleCropResult(context, resultUri, showOcrProgress, recognizedInfo, showRecognitionResult)
                }
            } else {
                Toast.makeText(context, "裁剪数据为空", Toast.LENGTH_SHORT).show()
            }
        } else if (result.resultCode == UCrop.RESULT_ERROR) {
            // uCrop reports its own failures with RESULT_ERROR and a Throwable in the intent; a
            // plain cancel matches neither branch and ends the flow silently.
            val cropError = UCrop.getError(result.data!!)
            Toast.makeText(context, "裁剪失败: ${cropError?.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 裁剪触发函数：裁剪无法启动时直接识别原图
    val launchCrop: (Bitmap) -> Unit = launchCrop@{ bitmap ->
        android.util.Log.d("CROP_DEBUG", "launchCrop called, bitmap size: ${bitmap.width}x${bitmap.height}")
        
        // 将Bitmap保存到临时文件并获取Uri
        val sourceUri = try {
            // The millisecond timestamp keeps names distinct across attempts. The "source_" and
            // "cropped_" prefixes mark these cache files as crop intermediates.
            val cacheFile = File(context.cacheDir, "source_${System.currentTimeMillis()}.jpg")
            cacheFile.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            // The uCrop activity receives a content URI rather than a file path. The authority
            // "<package>.fileprovider" is also used for the destination file and the camera file.
            androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                cacheFile
            )
        } catch (e: Exception) {
            android.util.Log.e("CROP_ERROR", "Failed to create source URI", e)
            // A null source URI is not an error for the user; it sends the flow to direct
            // recognition of the in-memory bitmap below.
            null
        }

        android.util.Log.d("CROP_DEBUG", "Source URI: $sourceUri")

        if (sourceUri != null) {
            // The destination file is not created here; uCrop writes the cropped JPEG into it
            // through the granted URI.
            val destinationFile = File(context.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            val destinationUri = androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                destinationFile
            )
            
            android.util.Log.d("CROP_DEBUG", "Destination URI: $destinationUri")

            // Free-style cropping lets the user draw any rectangle, which suits cards photographed
            // at an angle or inside a larger scene.
            val options = UCrop.Options().apply {
                setFreeStyleCropEnabled(true)
                setHideBottomControls(false)
                setToolbarTitle("框选名片区域（只保留名片，识别更准）")
                // 输出格式 JPEG，质量 95
                setCompressionFormat(Bitmap.CompressFormat.JPEG)
                setCompressionQuality(95)
            }

            try {
                // withMaxResultSize caps both output sides at 2400 px, so a 4000×3000 crop comes
                // back at most 2400×1800 while keeping its aspect ratio.
                val uCropIntent = UCrop.of(sourceUri, destinationUri)
                    .withOptions(options)
                    // uCrop 输出分辨率上限 2400px
                    .withMaxResultSize(2400, 2400)
                    .getIntent(context)
                
                // Permissions are granted to the package that owns the intent's target component,
                // falling back to the library's package name when no component is set.
                val uCropPackage = uCropIntent.component?.packageName ?: "com.yalantis.ucrop"
                // The source only needs read access; the destination needs write access so uCrop
                // can save into it, and read access as well.
                context.grantUriPermission(uCropPackage, sourceUri, 
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.grantUriPermission(uCropPackage, destinationUri, 
                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION or 
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                
                android.util.Log.d("CROP_DEBUG", "Launching UCrop")
                cropLauncher.launch(uCropIntent)
                // A successful launch ends here. Only the catch below and the missing-source
                // branch reach the direct-recognition fallback.
                return@launchCrop
            } catch (e: Exception) {
                android.util.Log.e("CROP_ERROR", "Failed to launch UCrop", e)
                e.printStackTrace()
                Toast.makeText(context, "裁剪功能异常: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } else {
            // When the source file could not be prepared, this Toast and the fallback Toast below
            // are both shown.
            Toast.makeText(context, "无法准备图片，将直接识别", Toast.LENGTH_SHORT).show()
        }
        android.util.Log.d("CROP_DEBUG", "Fallback to direct recognition")
        Toast.makeText(context, "裁剪未能启动，将直接识别原图", Toast.LENGTH_SHORT).show()
        scope.launch {
            // Fallback: the original, uncropped bitmap goes straight to recognizeFromCrop with the
            // same state holders, so the progress and result dialogs behave as in the cropped
            // path.
            recognizeFromCrop(bitmap, showOcrProgress, recognizedInfo, showRecognitionResult)
        }
    }

    // 相机拍照回调
    val takePictureLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // If the camera wrote nothing the result is not RESULT_OK, and if cameraUri is null
            // there is nothing to process, so either case ends silently.
            cameraUri.value?.let { uri ->
                scope.launch {
                    // launchCrop is passed in so the camera path can hand its decoded image on to
                    // cropping, just as the gallery path does.
                    handleCameraResult(launchCrop, context, uri)
                }
            }
        }
    }

    // 相机权限请求器
    val cameraPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // A failure creating the file (for example storage unavailable) becomes null and a
            // Toast instead of a crash.
            val cameraFile = try {
                createImageFile(context)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (cameraFile != null) {
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    cameraFile
                )
                // Stored before the camera starts, because the capture callback has only a result
                // code and reads the location from here.
                cameraUri.value = uri
                // With EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE writes the full-size photo into the
                // given URI instead of returning a thumbnail in the result intent.
                takePictureLauncher.launch(
                    android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
                    }
                )
            } else {
                Toast.makeText(context, "无法创建照片文件", Toast.LENGTH_SHORT).show()
            }
        } else {
            // On denial nothing is launched; the menu item asks again the next time it is chosen.
            Toast.makeText(context, "需要相机权限才能使用拍照识别功能", Toast.LENGTH_SHORT).show()
        }
    }

    // 从图库选择图片
    val pickImageLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // GetContent gives null when the user backs out, so only a real pick starts the crop
            // flow.
            scope.launch {
                handleGalleryPick(launchCrop, context, uri)
            }
        }
    }

    // The top bar carries the call-log, contact import, CSV import and card recognition actions;
    // the body is the form list with the save button below it.
    androidx.compose.material3.Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添加联系人") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    // 从通话记录选择号码
                    IconButton(onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            // The permission is already held, so the logs load at once without
                            // going through callLogPermissionLauncher.
                            scope.launch {
                                callLogs.value = viewModel.getRecentCallLogs(context)
                                showCallLogDialog.value = true
                            }
                        } else {
                            // Its result arrives in callLogPermissionLauncher, which loads the
                            // logs and opens the picker only if the permission was granted.
                            callLogPermissionLauncher.launch(Manifest.permission.READ_CALL_LOG)
                        }
                    }) {
                        Icon(Icons.Default.Call, contentDescription = null)
                    }
                    IconButton(onClick = onImportClick) {
                        Icon(Icons.Default.Person, contentDescription = null)
                    }
                    IconButton(onClick = onCsvImportClick) {
                        Icon(Icons.Default.List, contentDescription = null)
                    }
                    // 名片识别：拍照或从相册选择
                    Box {
                        IconButton(onClick = { showImageMenu.value = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                        // Both items close the menu before launching, so it is not still open when
                        // the camera or gallery returns.
                        DropdownMenu(
                            expanded = showImageMenu.value,
                            onDismissRequest = { showImageMenu.value = false }
                        ) {
                            DropdownMenuItem(
                                text = { Text("拍照识别名片") },
                                onClick = {
                                    showImageMenu.value = false
                                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("从相册选择名片") },
                                onClick = {
                                    showImageMenu.value = false
                                    pickImageLauncher.launch("image/*")
                                }
                            )
                        }
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // weight(1f) lets the list take all the space left over, so the save button stays
            // pinned below it and does not scroll.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text("姓名") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    // Each phone has its label field; recognition also fills both lists.
                    with(PhonesItemContent(phones, phoneLabels)) { invoke() }
                }
                item {
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        label = { Text("邮箱") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    OutlinedTextField(
                        value = company.value,
                        onValueChange = { company.value = it },
                        label = { Text("公司") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    OutlinedTextField(
                        value = position.value,
                        onValueChange = { position.value = it },
                        label = { Text("职位") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    OutlinedTextField(
                        value = address.value,
                        onValueChange = { address.value = it },
                        label = { Text("地址") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    Box {
                        OutlinedButton(
                            onClick = { expandedCategoryMenu.value = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // A selected id with no matching category, including one not yet
                            // loaded, is shown as "未分类" while selectedCategoryId keeps its value.
                            Text(categories.find { it.id == selectedCategoryId.value }?.name ?: "未分类")
                        }
                        DropdownMenu(
                            expanded = expandedCategoryMenu.value,
                            onDismissRequest = { expandedCategoryMenu.value = false }
                        ) {
                            DropdownMenuItem(
                                text = { Text("未分类") },
                                onClick = {
                                    selectedCategoryId.value = null
                                    expandedCategoryMenu.value = false
                                }
                            )
                            categories.forEach { category ->
                                DropdownMenuItem(
                                    text = { Text(category.name) },
                                    onClick = {
                                        selectedCategoryId.value = category.id
                                        expandedCategoryMenu.value = false
                                    }
                                )
                            }
                            // Closes the menu first, then hands navigation to the caller. The
                            // current selection is kept.
                            DropdownMenuItem(
                                text = { Text("管理分类") },
                                onClick = {
                                    expandedCategoryMenu.value = false
                                    onManageCategoriesClick()
                                }
                            )
                        }
                    }
                }
                item {
                    OutlinedButton(
                        onClick = { showBirthdayPicker.value = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (birthday.value.isBlank()) "选择生日" else "生日: ${birthday.value}")
                    }
                }
                // The lunar and reminder controls appear only once a birthday exists. Their values
                // stay in state while hidden, and save ignores them when there is no birthday.
                if (birthday.value.isNotBlank()) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = birthdayIsLunar.value,
                                onCheckedChange = { birthdayIsLunar.value = it }
                            )
                            Text("农历生日")
                        }
                    }
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("生日提醒", modifier = Modifier.weight(1f))
                            Switch(
                                checked = birthdayReminderEnabled.value,
                                onCheckedChange = { birthdayReminderEnabled.value = it }
                            )
                        }
                    }
                }
                // Reminder time and advance days are shown only while the reminder is on, the same
                // condition save uses to write them.
                if (birthday.value.isNotBlank() && birthdayReminderEnabled.value) {
                    item {
                        // Free text with no format check; save stores whatever is typed here as
                        // the reminder time.
                        OutlinedTextField(
                            value = birthdayReminderTime.value,
                            onValueChange = { birthdayReminderTime.value = it },
                            label = { Text("提醒时间") },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Edits go through toIntOrNull, so input that does not parse, including an
                    // empty field, is dropped and the previous number stays. Deleting every digit
                    // therefore leaves the old value showing.
                    item {
                        OutlinedTextField(
                            value = birthdayAdvanceDays.intValue.toString(),
                            onValueChange = { text ->
                                text.toIntOrNull()?.let { birthdayAdvanceDays.intValue = it }
                            },
                            label = { Text("提前天数") },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                item {
                    OutlinedTextField(
                        value = remark.value,
                        onValueChange = { remark.value = it },
                        label = { Text("备注") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            // The read-only check is repeated at click time. A click that gets through while
            // read-only mode is on shows a Toast and saves nothing.
            Button(
                onClick = {
                    if (ActivationManager.isReadOnlyMode) {
                        Toast.makeText(context, "试用期已结束，请激活后再添加联系人", Toast.LENGTH_LONG).show()
                    } else if (name.value.isNotBlank()) {
                        // 只保留非空号码的索引，号码与标签按同一索引取值
                        val validIndices = phones
                            .mapIndexed { index, phone -> if (phone.isNotBlank()) index else -1 }
                            .filter { it >= 0 }
                        // Spaces and hyphens are stripped before joining. Phones ["138 0000-1111",
                        // "", "021-555"] give valid indices [0, 2] and the string "13800001111;
                        // 021555".
                        val phoneString = validIndices
                            .map { phones[it].replace(" ", "").replace("-", "") }
                            .joinToString("; ")
                        // Labels use the same indices, so with labels ["手机", "", "办公"] the result
                        // is "手机; 办公" and stays aligned with the numbers. An index past the end of
                        // phoneLabels gives "" instead of throwing. Two unlabeled numbers give ";
                        // ", which is stored; only a single empty label becomes null.
                        val labelString = validIndices
                            .map { if (it >= 0 && it < phoneLabels.size) phoneLabels[it] else "" }
                            .joinToString("; ")
                        // Without a birthday the reminder fields are saved as enabled, not lunar,
                        // null time and zero days, whatever the hidden controls still hold.
                        val hasBirthday = birthday.value.isNotBlank()
                        viewModel.insertContact(
                            Contact(
                                name = name.value.trim(),
                                phone = phoneString.takeIf { it.isNotEmpty() },
                                phoneLabels = labelString.takeIf { it.isNotEmpty() },
                                email = email.value.takeIf { it.isNotBlank() },
                                company = company.value.takeIf { it.isNotBlank() },
                                position = position.value.takeIf { it.isNotBlank() },
                                address = address.value.takeIf { it.isNotBlank() },
                                birthday = birthday.value.takeIf { it.isNotBlank() },
                                birthdayReminderEnabled = if (hasBirthday) birthdayReminderEnabled.value else true,
                                birthdayIsLunar = if (hasBirthday) birthdayIsLunar.value else false,
                                birthdayReminderTime = if (hasBirthday && birthdayReminderEnabled.value) birthdayReminderTime.value else null,
                                birthdayAdvanceDays = if (hasBirthday && birthdayReminderEnabled.value) birthdayAdvanceDays.intValue else 0,
                                categoryId = selectedCategoryId.value,
                                remark = remark.value.takeIf { it.isNotBlank() },
                                createdAt = LocalDateTime.now(),
                                updatedAt = LocalDateTime.now()
                            )
                        )
                        // Navigates away straight after insertContact is called, without waiting
                        // for a result from the view model.
                        onBack()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp)
                    .height(50.dp),
                enabled = name.value.isNotBlank() && !ActivationManager.isReadOnlyMode
            ) {
                Text("保存")
            }
        }
    }

    // 显示识别结果对话框
    if (showRecognitionResult.value && recognizedInfo.value != null) {
        // Shown only while the flag is set and a result is held, so clearing either one removes
        // the dialog.
        AlertDialog(
            onDismissRequest = {
                showRecognitionResult.value = false
                recognizedInfo.value = null
            },
            title = { Text("识别结果") },
            text = {
                Column {
                    if (recognizedInfo.value!!.name.isNotEmpty()) {
                        Text(" 姓名: ${recognizedInfo.value!!.name}")
                    }
                    if (recognizedInfo.value!!.phones.isNotEmpty()) {
                        recognizedInfo.value!!.phones.forEach { phone ->
                            val phoneLabel = recognizedInfo.value!!.phoneLabels[phone] ?: ""
                            val labelDisplay = if (phoneLabel.isNotEmpty()) "（$phoneLabel）" else ""
                            Text(" 📞 电话$labelDisplay: $phone")
                        }
                    }
                    if (recognizedInfo.value!!.company.isNotEmpty()) {
                        Text("🏢 公司: ${recognizedInfo.value!!.company}")
                    }
                    if (recognizedInfo.value!!.position.isNotEmpty()) {
                        Text("💼 职位: ${recognizedInfo.value!!.position}")
                    }
                    if (recognizedInfo.value!!.email.isNotEmpty()) {
                        Text("📧 邮箱: ${recognizedInfo.value!!.email}")
                    }
                    if (recognizedInfo.value!!.address.isNotEmpty()) {
                        Text("📍 地址: ${recognizedInfo.value!!.address}")
                    }
                    if (recognizedInfo.value!!.website.isNotEmpty()) {
                        Text("🌐 网址: ${recognizedInfo.value!!.website}")
                    }
                    // Shown when neither a name nor a phone was found, even if other fields such
                    // as company were recognized.
                    if (recognizedInfo.value!!.name.isEmpty() && recognizedInfo.value!!.phones.isEmpty()) {
                        Text("未能识别到有效信息，请重试")
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The result can be cleared by the time the coroutine runs, for
                            // example by a cancel in between; nothing is checked then.
                            recognizedInfo.value ?: return@launch
                            // Matches on every recognized number, then on the name. recognizedInfo
                            // is left set, so the duplicate dialog can still use it.
                            duplicateContactCheck(
                                viewModel, recognizedInfo, duplicateContact, showDuplicateDialog,
                                phones, phoneLabels, name, company, position, email, address, remark,
                                showRecognitionResult
                            )
                        }
                    }
                ) {
                    Text("继续")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showRecognitionResult.value = false
                        recognizedInfo.value = null
                    }
                ) {
                    Text("取消")
                }
            }
        )
    }
    
    // 重复联系人对话框
    if (showDuplicateDialog.value && duplicateContact.value != null) {
        // The dialog needs both the flag and the found contact. The buttons that follow decide
        // whether the recognized data or the form's number is used.
        AlertDialog(
            onDismissRequest = {
                showDuplicateDialog.value = false
                // 非名片识别流程时，清空最后一个电话号码
                if (recognizedInfo.value == null && phones.isNotEmpty()) {
                    // Outside the card flow the duplicate number was written into the last phone
                    // slot by the call-log picker, so dismissing the dialog blanks that slot
                    // again.
                    phones[phones.size - 1] = ""
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDuplicateDialog.value = false
                        duplicateContact.value = null
                        if (recognizedInfo.value != null) {
                            // In the card recognition flow, continuing applies the recognized
                            // fields. In the call log flow, it closes the dialog and keeps the number.
                            fillRecognizedInfo(
                                name, company, position, email, address, remark,
                                recognizedInfo, phones, phoneLabels, showRecognitionResult
                            )
                        }
                    }
                ) {
                    Text("继续添加")
                }
            },
            dismissButton = {
                // 用识别结果更新已有联系人（仅名片识别流程），或把表单里的号码加到已有联系人
                if (recognizedInfo.value != null) {
                    TextButton(onClick = {
                        scope.launch {
                            // Gets the existing contact, the recognition result and both dialog
                            // flags, so it can update that contact and close the dialogs.
                            updateDuplicateContact(
                                viewModel, context, duplicateContact, recognizedInfo,
                                showDuplicateDialog, showRecognitionResult
                            )
                        }
                    }) {
                        Text("更新联系人")
                    }
                }
                TextButton(onClick = {
                    scope.launch {
                        // Adds the numbers from the form's phones list to the duplicate contact.
                        // The recognition state is cleared afterwards so the result dialog stays
                        // closed.
                        addPhonesToDuplicateContact(phones, viewModel, context, duplicateContact, showDuplicateDialog)
                        showRecognitionResult.value = false
                        recognizedInfo.value = null
                    }
                }) {
                    Text("添加号码")
                }
            },
            title = { Text("发现重复联系人") },
            text = {
                Text("已存在联系人: ${duplicateContact.value?.name ?: ""}")
            }
        )
    }

    // 日期选择器对话框
    if (showBirthdayPicker.value) {
        // The date picker state outlives the dialog, so reopening it shows the last selected date.
        DatePickerDialog(
            onDismissRequest = { showBirthdayPicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis?.let { millis ->
                            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                            // The picker's millis mark a UTC day, so they are read back with a UTC
                            // calendar; reading them in local time could move the date by a day in
                            // zones west of UTC.
                            cal.timeInMillis = millis
                            // No zero padding: 5 March 1990 becomes "1990-3-5". The parser above
                            // reads this form back because it uses split and toInt.
                            birthday.value = "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH) + 1}-${cal.get(Calendar.DAY_OF_MONTH)}"
                        }
                        showBirthdayPicker.value = false
                    }
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { 
                    birthday.value = ""  // 清空生日
                    showBirthdayPicker.value = false 
                }) {
                    Text("清除")
                }
            }
        ) {
            // showModeToggle = false keeps the picker in calendar mode, with no switch to typed
            // date input.
            DatePicker(state = datePickerState, showModeToggle = false)
        }
    }

    // OCR 识别进度对话框
    if (showOcrProgress.value) {
        // The empty onDismissRequest and buttons mean back presses and outside taps do nothing;
        // the dialog closes only when showOcrProgress is set to false.
        AlertDialog(
            onDismissRequest = { },
            title = { Text("识别中") },
            text = {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    modifier = Modifier.padding(vertical = 8.dp)
                ) {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.width(16.dp))
                    Text("正在识别名片…")
                }
            },
            confirmButton = { },
            dismissButton = { }
        )
    }
    
    if (showCallLogDialog.value) {
        AlertDialog(
            onDismissRequest = { showCallLogDialog.value = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showCallLogDialog.value = false }) {
                    Text("取消")
                }
            },
            title = { Text("从通话记录选择") },
            text = {
                if (callLogs.value.isEmpty()) {
                    // An empty list from getRecentCallLogs gets a message instead of an empty
                    // LazyColumn.
                    Text("没有最近的通话记录", modifier = Modifier.padding(vertical = 16.dp))
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each Triple is destructured into the number, the CallLog type code and
                        // the time text shown under the number.
                        items(callLogs.value) { (phoneNumber, callType, callTime) ->
                            val callTypeText = when (callType) {
                                // Only the four listed CallLog.Calls types get names; any other
                                // code, such as voicemail or blocked, shows "未知".
                                CallLog.Calls.INCOMING_TYPE -> "来电"
                                CallLog.Calls.OUTGOING_TYPE -> "去电"
                                CallLog.Calls.MISSED_TYPE -> "未接来电"
                                CallLog.Calls.REJECTED_TYPE -> "已拒绝"
                                else -> "未知"
                            }
                            
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 4.dp),
                                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                                onClick = {
                                    // 检查重复并填入电话号码
                                    scope.launch {
                                        val trimmedPhone = phoneNumber.trim()
                                        // Only the phone is matched here; an empty name is passed,
                                        // so the current name field plays no part in this check.
                                        val duplicate = viewModel.findDuplicateContact(name = "", phone = trimmedPhone)
                                        // Overwrites the last phone field instead of adding a new
                                        // one; the duplicate dialog's choices act on that number.
                                        phones[phones.size - 1] = trimmedPhone
                                        // The number is filled in even when a duplicate is found,
                                        // and the dialog then decides whether to keep it, blank it
                                        // or add it to the existing contact.
                                        if (duplicate != null) {
                                            duplicateContact.value = duplicate
                                            showDuplicateDialog.value = true
                                        }
                                        // The picker closes in both cases, so any duplicate dialog
                                        // appears on its own.
                                        showCallLogDialog.value = false
                                    }
                                }
                            ) {
                                Column(
                                    modifier = Modifier.padding(12.dp)
                                ) {
                                    Text(
                                        text = phoneNumber,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    Text(
                                        text = "$callTypeText · $callTime",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.Gray
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}
