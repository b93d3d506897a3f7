/*
 * Packs the app's ObjectBox directory under filesDir into a zip, unpacks such a zip back over it,
 * counts the contacts and relationships in an SQLite backup, and relaunches the app. The three
 * backup functions differ only in where the zip goes: a content URI, a File or a caller's stream.
 * All three call addDirectoryToZip, which names every entry with an "objectbox/" prefix, and
 * restoreDatabase accepts only entries carrying that prefix. Restore closes the database before
 * touching files and reopens it with ObjectBoxDatabase.getInstance afterwards. The suspend
 * functions run on Dispatchers.IO and report failure as false or as a failed ImportResult rather
 * than throwing.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.net.Uri
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 数据库备份和恢复工具类
 */
object DatabaseBackupUtils {

    /**
     * 备份数据库到指定的URI
     * @param context 上下文
     * @param uri 目标文件的URI
     * @return 是否备份成功
     */
    suspend fun backupDatabaseAsZip(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            // 使用应用内部存储的 objectbox 目录
            val objectBoxDir = File(context.filesDir, "objectbox")

            // The check comes before the URI is opened, so a missing database directory never
            // opens the destination.
            if (!objectBoxDir.exists() || !objectBoxDir.isDirectory) {
                android.util.Log.e("DatabaseBackup", "ObjectBox 数据库目录不存在: ${objectBoxDir.absolutePath}")
                return@withContext false
            }

            // The resolver can return null, and the zip step is then skipped.
            val outputStream = context.contentResolver.openOutputStream(uri)

            // The nested use blocks close the zip stream first, which writes the zip's central
            // directory, and then the underlying stream.
            outputStream?.use { fop ->
                ZipOutputStream(fop).use { zipOut ->
                    // 递归添加目录及其所有内容
                    addDirectoryToZip(zipOut, objectBoxDir, "objectbox")
                }
            }

            android.util.Log.i("DatabaseBackup", " ObjectBox 数据库备份成功")
            true
        } catch (e: Exception) {
            android.util.Log.e("DatabaseBackup", "备份失败: ${e.message}", e)
            e.printStackTrace()
            false
        }
    }

    /**
    * 备份数据库到指定的File
    * @param context 上下文
    * @param file 目标文件
    * @return 是否备份成功
    */
    suspend fun backupDatabaseToFile(context: Context, file: File): Boolean = withContext(Dispatchers.IO) {
        // These debug lines help diagnose a FileOutputStream failure: it throws when the parent
        // directory is missing or not writable.
        try {
            android.util.Log.d("DatabaseBackup", "开始备份到文件: ${file.absolutePath}")
            android.util.Log.d("DatabaseBackup", "父目录存在: ${file.parentFile?.exists()}")
            android.util.Log.d("DatabaseBackup", "父目录可写: ${file.parentFile?.canWrite()}")

            // 使用应用内部存储的 objectbox 目录
            val objectBoxDir = File(context.filesDir, "objectbox")

            android.util.Log.d("DatabaseBackup", "ObjectBox目录: ${objectBoxDir.absolutePath}")
            android.util.Log.d("DatabaseBackup", "ObjectBox目录存在: ${objectBoxDir.exists()}")
            android.util.Log.d("DatabaseBackup", "ObjectBox目录是文件夹: ${objectBoxDir.isDirectory}")

            if (!objectBoxDir.exists() || !objectBoxDir.isDirectory) {
                android.util.Log.e("DatabaseBackup", "ObjectBox 数据库目录不存在: ${objectBoxDir.absolutePath}")
                return@withContext false
            }

            // 列出目录中的文件
            val files = objectBoxDir.listFiles()
            // listFiles returns null when the directory cannot be read, hence the fallback to 0.
            // The listing is only logged; the zip is built separately below.
            android.util.Log.d("DatabaseBackup", "ObjectBox目录文件数: ${files?.size ?: 0}")
            files?.forEach { dbFile ->
                android.util.Log.d("DatabaseBackup", "  - ${dbFile.name} (${dbFile.length()} bytes)")
            }

            // FileOutputStream creates the target or truncates an existing one, so a failed backup
            // can leave a partial zip in place of an older one.
            FileOutputStream(file).use { fop ->
                ZipOutputStream(fop).use { zipOut ->
                    // 递归添加目录及其所有内容
                    addDirectoryToZip(zipOut, objectBoxDir, "objectbox")
                }
            }

            // These run after both streams are closed, so the logged length includes the finished
            // central directory.
            android.util.Log.d("DatabaseBackup", "备份文件创建成功: ${file.exists()}")
            android.util.Log.d("DatabaseBackup", "备份文件大小: ${file.length()} bytes")
            android.util.Log.i("DatabaseBackup", " ObjectBox 数据库备份成功到文件: ${file.absolutePath}")
            true
        } catch (e: Exception) {
            android.util.Log.e("DatabaseBackup", "备份失败: ${e.message}", e)
            e.printStackTrace()
            false
        }
    }

    /**
    * 将文件添加到 ZIP 文件中
    */
    private fun addFileToZip(zipOut: ZipOutputStream, file: File) {
        // The entry gets only the bare file name with no "objectbox/" prefix, so restoreDatabase
        // would skip such an entry.
        val zipEntry = ZipEntry(file.name)
        zipOut.putNextEntry(zipEntry)

        file.inputStream().use { input ->
            input.copyTo(zipOut)
        }

        // Each entry must be closed before the next putNextEntry.
        zipOut.closeEntry()
    }

    /**
    * 递归添加目录到 ZIP 文件
    */
    internal fun addDirectoryToZip(zipOut: ZipOutputStream, directory: File, baseName: String) {
        // listFiles returns null for a non-directory or on an I/O error, and nothing is added
        // then. Only files become entries, so empty subdirectories leave no trace in the zip.
        val fileList = directory.listFiles() ?: return

        for (file in fileList) {
            if (file.isDirectory) {
                // 递归处理子目录
                val entryName = "$baseName/${file.name}"
                addDirectoryToZip(zipOut, file, entryName)
            } else {
                // 添加文件到 ZIP
                val entryName = "$baseName/${file.name}"
                // Entry names always use "/", whatever the platform's separator is.
                val zipEntry = ZipEntry(entryName)
                zipOut.putNextEntry(zipEntry)

                // Only the file's input stream is closed here; zipOut stays open for later
                // entries.
                file.inputStream().use { input ->
                    input.copyTo(zipOut)
                }

                zipOut.closeEntry()
            }
        }
    }

    /**
    * 从备份恢复数据库
    * @param context 上下文
    * @param uri 备份文件的URI
    * @return 是否恢复成功
    */
    suspend fun restoreDatabase(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        try {
            // 使用应用内部存储的 objectbox 目录
            val objectBoxDir = File(context.filesDir, "objectbox")

            // 关闭数据库
            ObjectBoxDatabase.close()

            // 备份当前数据库
            if (objectBoxDir.exists()) {
                // The current files are copied to a sibling objectbox_backup directory.
                // copyDirectory does not clear that target first, so a same-named file is
                // overwritten and other files from an earlier copy remain.
                val backupDir = File(objectBoxDir.parent, "objectbox_backup")
                copyDirectory(objectBoxDir, backupDir)
            }

            // 恢复数据库
            val inputStream = context.contentResolver.openInputStream(uri)

            // restoredFiles serves two purposes: it triggers the wipe just before the first file
            // is written, and it is the success check after the loop.
            var restoredFiles = 0
            inputStream?.use { fip ->
                // 解压备份文件
                ZipInputStream(fip).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val entryName = entry.name

                        // 只恢复 ObjectBox 文件夹下的内容
                        if (entryName.startsWith("objectbox/")) {
                            // Stripping the prefix maps "objectbox/a/b.bin" to File(objectBoxDir,
                            // "a/b.bin").
                            val file = File(objectBoxDir, entryName.substringAfter("objectbox/"))
                            // The canonical-path check rejects entries such as "objectbox/../x"
                            // that would resolve outside the database directory.
                            if (!isInsideDirectory(objectBoxDir, file)) {
                                android.util.Log.w("DatabaseBackup", "跳过无效的条目: $entryName")
                            } else if (!entry.isDirectory) {
                                // The wipe waits until the first real file entry. A zip with no
                                // matching file entries therefore leaves the existing database
                                // files untouched.
                                if (restoredFiles == 0) {
                                    // 清空当前数据库目录
                                    if (objectBoxDir.exists()) {
                                        objectBoxDir.deleteRecursively()
                                    }
                                    // The root is recreated before the first restored file is written.
                                    objectBoxDir.mkdirs()
                                }
                                // Parent directories must be created here because zips from
                                // addDirectoryToZip contain no directory entries.
                                file.parentFile?.mkdirs()
                                // ZipInputStream.copyTo reads only up to the end of the current
                                // entry. Only fout is closed, so the zip stays readable.
                                file.outputStream().use { fout ->
                                    zip.copyTo(fout)
                                }
                                restoredFiles++
                            } else {
                                // Directory entries only create the folder and are not counted as
                                // restored files.
                                file.mkdirs()
                            }
                        }

                        // nextEntry closes the current entry and returns null after the last one,
                        // which ends the loop.
                        entry = zip.nextEntry
                    }
                }
            }

            // 重新初始化数据库
            ObjectBoxDatabase.getInstance(context)

            // The database has already been reopened above, so a zip with no usable file reports
            // false while the old, unwiped files stay in use.
            if (restoredFiles == 0) {
                android.util.Log.e("DatabaseBackup", "恢复失败: 备份中没有数据库文件")
                return@withContext false
            }

            android.util.Log.i("DatabaseBackup", "✅ ObjectBox 数据库恢复成功")
            true
        } catch (e: Exception) {
            // An exception here can leave the directory partly restored. The copy in
            // objectbox_backup remains, and getInstance is not called on this path.
            android.util.Log.e("DatabaseBackup", "恢复失败: ${e.message}", e)
            e.printStackTrace()
            false
        }
    }

    /**
     * 备份数据库到 OutputStream
     * @param context 上下文
     * @param outputStream 输出流
     * @return 是否备份成功
     */
    suspend fun backupDatabaseToStream(context: Context, outputStream: java.io.OutputStream): Boolean = withContext(Dispatchers.IO) {
        try {
            // 使用应用内部存储的 objectbox 目录
            val objectBoxDir = File(context.filesDir, "objectbox")

            if (!objectBoxDir.exists() || !objectBoxDir.isDirectory) {
                android.util.Log.e("DatabaseBackup", "ObjectBox 数据库目录不存在: ${objectBoxDir.absolutePath}")
                return@withContext false
            }

            // Closing the zip stream also closes the caller's outputStream.
            ZipOutputStream(outputStream).use { zipOut ->
                // 递归添加目录及其所有内容
                addDirectoryToZip(zipOut, objectBoxDir, "objectbox")
            }

            android.util.Log.i("DatabaseBackup", " ObjectBox 数据库备份成功到流")
            true
        } catch (e: Exception) {
            android.util.Log.e("DatabaseBackup", "备份失败: ${e.message}", e)
            e.printStackTrace()
            false
        }
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        // canonicalPath resolves "." and ".." segments, so a path that escapes the directory is
        // compared in its final form.
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        // Adding the separator stops a sibling such as ".../objectbox2" from passing the prefix
        // check against ".../objectbox".
        return filePath == basePath || filePath.startsWith(basePath + File.separator)
    }

    /**
     * 递归复制目录
     */
    internal fun copyDirectory(source: File, target: File) {
        // The target is created even when the source is empty, and files already in the target
        // that are not in the source are left alone.
        target.mkdirs()
        // A null listing, for an unreadable or non-directory source, copies nothing and raises no
        // error.
        source.listFiles()?.forEach { file ->
            val targetFile = File(target, file.name)
            if (file.isDirectory) {
                copyDirectory(file, targetFile)
            } else {
                file.inputStream().use { fin ->
                    targetFile.outputStream().use { fout ->
                        fin.copyTo(fout)
                    }
                }
            }
        }
    }

    /**
    * 导入结果
    */
    data class ImportResult(
        val success: Boolean,
        val addedCount: Int,
        val skippedCount: Int,
        val importedFollowUpsCount: Int,
        val errorMessage: String?,
        val importedRelationshipsCount: Int = 0
    )

    /**
     * 从 SQLite 备份导入联系人（不保存到 ObjectBox）
     */
    internal suspend fun importFromSQLiteBackup(context: Context, dbFile: File?): ImportResult = withContext(Dispatchers.IO) {
        /**
         * db is declared outside the try so that the finally block can close it on every exit
         * path, including the early return.
         */
        var db: android.database.sqlite.SQLiteDatabase? = null
        try {
            // A null or missing file returns a failed result before any database is opened.
            if (dbFile == null || !dbFile.exists()) {
                return@withContext ImportResult(false, 0, 0, 0, "找不到数据库文件")
            }

            // 直接使用临时目录中的 SQLite 文件读取数据
            db = android.database.sqlite.SQLiteDatabase.openDatabase(
                dbFile.absolutePath,
                null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY
            )

            // 读取所有联系人，创建映射表：uid -> info 和 name -> info
            val uidToInfoMap = mutableMapOf<Int, Map<String, Any>>()
            // Rows that share a name overwrite each other here. Likewise rows that share a uid
            // overwrite each other in uidToInfoMap, so addedCount counts distinct uids rather than
            // rows.
            val nameToInfoMap = mutableMapOf<String, Map<String, Any>>()

            db.rawQuery("SELECT * FROM info", null).use { cursor ->
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing.
                // The catch below turns that into a failed ImportResult.
                val uid = cursor.getInt(cursor.getColumnIndexOrThrow("uid"))
                val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
                val birthdayDate = cursor.getString(cursor.getColumnIndexOrThrow("birthdaydate"))
                val birthday = cursor.getString(cursor.getColumnIndexOrThrow("birthday"))
                val phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"))
                val email = cursor.getString(cursor.getColumnIndexOrThrow("email"))
                val website = cursor.getString(cursor.getColumnIndexOrThrow("website"))
                val remark = cursor.getString(cursor.getColumnIndexOrThrow("remark"))
                val gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"))
                val company = cursor.getString(cursor.getColumnIndexOrThrow("company"))
                val price = cursor.getString(cursor.getColumnIndexOrThrow("price"))
                val premarka = cursor.getString(cursor.getColumnIndexOrThrow("premarka"))
                val issub = cursor.getInt(cursor.getColumnIndexOrThrow("issub"))

                val contactInfo = mapOf(
                    "uid" to uid,
                    "name" to name,
                    "title" to title,
                    "birthdaydate" to birthdayDate,
                    "birthday" to birthday,
                    "phone" to phone,
                    "email" to email,
                    "website" to website,
                    "remark" to remark,
                    "gender" to gender,
                    "company" to company,
                    "price" to price,
                    "premarka" to premarka,
                    "issub" to issub
                )
                
                // The maps stay local to this function; only their size reaches the result.
                uidToInfoMap[uid] = contactInfo
                
                // 同时建立名字到信息的映射，用于处理 UID 变化的情况
                nameToInfoMap[name] = contactInfo
            }
            }

            // 读取人际关系数据
            val relationshipCursor = db.rawQuery("SELECT * FROM relationship", null)
            // Only the number of relationship rows is taken; their contents are never read.
            val relationshipCount = relationshipCursor.count
            relationshipCursor.close()

            android.util.Log.i("DatabaseBackup", "SQLite 备份读取完成: ${uidToInfoMap.size} 个联系人，$relationshipCount 个人际关系")

            // The relationship count is passed as importedRelationshipsCount. The skipped and
            // follow-up counts are 0.
            ImportResult(true, uidToInfoMap.size, 0, 0, null, relationshipCount)
        } catch (e: Exception) {
            android.util.Log.e("DatabaseBackup", "读取旧版备份失败: ${e.message}", e)
            ImportResult(false, 0, 0, 0, "读取旧版备份失败: ${e.message}")
        } finally {
            // The database is opened read-only, so closing it releases the file without writing
            // anything.
            db?.close()
        }
    }

    /**
     * 重启应用
     */
    internal fun restartApp(context: Context) {
        val packageName = context.packageName
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // nothing happens then.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            // CLEAR_TASK, which works only together with NEW_TASK, removes the existing task's
            // activities so the launch activity starts fresh.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)

            // FLAG_IMMUTABLE satisfies the requirement on newer Android versions that a
            // PendingIntent declare its mutability. FLAG_ONE_SHOT lets the intent be sent once.
            val pendingIntent = android.app.PendingIntent.getActivity(
                context,
                0,
                intent,
                android.app.PendingIntent.FLAG_ONE_SHOT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            // send starts the launch activity, but this function does not end the current process.
            pendingIntent.send()
        }
    }
}
