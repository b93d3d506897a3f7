/*
 * Restores contacts from a user-picked ZIP backup. The URI content is copied to a cache file, and
 * recognised entries are extracted into a temporary cache directory. The work is then handed to
 * DatabaseBackupUtils for either an ObjectBox or a SQLite import. Entries under objectbox/ keep
 * their relative paths, a top-level contact_database entry is taken as a SQLite file, and
 * everything else is ignored. Every path returns an ImportResult, and the finally block removes
 * both temporary items.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * 从备份文件导入联系人数据
 */
suspend fun importContactsFromBackup(
    context: Context,
    uri: Uri
): DatabaseBackupUtils.ImportResult = withContext(Dispatchers.IO) {
    // Declared outside try so finally can clean up whatever was created before a failure.
    var tempFile: File? = null
    var tempDbDir: File? = null

    try {
        // 1. 复制备份文件到临时位置
        tempFile = File(context.cacheDir, "import_temp_${System.currentTimeMillis()}.zip")
        // A null stream from the resolver returns a failure result, and finally still runs.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            FileOutputStream(tempFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        } ?: return@withContext DatabaseBackupUtils.ImportResult(
            success = false,
            addedCount = 0,
            skippedCount = 0,
            importedFollowUpsCount = 0,
            errorMessage = "无法读取备份文件"
        )

        // 2. 解压到临时目录
        tempDbDir = File(context.cacheDir, "temp_db_${System.currentTimeMillis()}")
        tempDbDir.mkdirs()

        // Both flags can end up true when an archive holds both formats.
        var foundObjectBox = false
        var foundSqlite = false

        ZipInputStream(FileInputStream(tempFile)).use { zipIn ->
            var entry = zipIn.nextEntry
            while (entry != null) {
                when {
                    entry.name.startsWith("objectbox/") -> {
                        foundObjectBox = true
                        // For example, "objectbox/data.mdb" gives "data.mdb", while the bare
                        // "objectbox/" directory entry gives an empty string and is skipped.
                        val relativePath = entry.name.substring("objectbox/".length)
                        if (relativePath.isNotEmpty()) {
                            // A path like "../x" resolves outside tempDbDir, fails the canonical
                            // check below and is dropped.
                            val targetFile = File(tempDbDir, relativePath)
                            // 只写入临时目录内的文件
                            if (targetFile.canonicalPath.startsWith(tempDbDir.canonicalPath + File.separator)) {
                                if (entry.isDirectory) {
                                    targetFile.mkdirs()
                                } else {
                                    // Archives may list a file without its parent directory entry,
                                    // so parents are created here.
                                    targetFile.parentFile?.mkdirs()
                                    FileOutputStream(targetFile).use { fos ->
                                        zipIn.copyTo(fos)
                                    }
                                }
                            }
                        }
                    }
                    // Only an exact top-level name matches, so a nested contact_database falls to
                    // the else branch.
                    entry.name == "contact_database" -> {
                        foundSqlite = true
                        val targetFile = File(tempDbDir, "contact_database")
                        FileOutputStream(targetFile).use { fos ->
                            zipIn.copyTo(fos)
                        }
                    }
                    else -> {
                        // 跳过未知文件
                    }
                }
                // closeEntry discards any unread bytes so nextEntry starts at the following
                // header.
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }

        Log.d("DatabaseBackup", "备份格式检测: ObjectBox=$foundObjectBox, SQLite=$foundSqlite")

        // 3. 导入数据
        when {
            // ObjectBox takes priority when both formats were found.
            foundObjectBox -> {
                // ObjectBox 备份
                DatabaseBackupUtils.importFromObjectBoxBackup(context, tempDbDir)
            }
            foundSqlite -> {
                // SQLite 备份
                val sqliteFile = File(tempDbDir, "contact_database")
                DatabaseBackupUtils.importFromSQLiteBackup(context, sqliteFile)
            }
            else -> {
                DatabaseBackupUtils.ImportResult(
                    success = false,
                    addedCount = 0,
                    skippedCount = 0,
                    importedFollowUpsCount = 0,
                    errorMessage = "无法识别的备份格式"
                )
            }
        }

    } catch (e: Exception) {
        e.printStackTrace()
        // Uses the exception message, falling back to generic text when it is null.
        DatabaseBackupUtils.ImportResult(
            success = false,
            addedCount = 0,
            skippedCount = 0,
            importedFollowUpsCount = 0,
            errorMessage = e.message ?: "导入失败"
        )
    } finally {
        // 清理临时文件
        try {
            tempFile?.delete()
            // Cleanup errors are only printed, so they never replace the result already chosen.
            tempDbDir?.deleteRecursively()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
