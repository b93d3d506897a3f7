/*
 * Restores the ObjectBox database from a zip backup picked through a content Uri. The zip is first
 * copied into the cache. Entries under the objectbox/ prefix are then extracted into a temporary
 * folder. Only if that folder ends up with content is the live database closed and its filesDir
 * directory wiped and refilled from the extracted files. All work runs on Dispatchers.IO, and
 * every outcome is reported as a Boolean instead of an exception.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns false when the Uri cannot be opened, when the backup holds no objectbox/ entries, or
 * when any step throws. It returns true only after the files are copied and
 * DatabaseBackupUtils.restartApp has been called.
 */
suspend fun restoreDatabase(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
    // 当前 ObjectBox 数据库目录：context.filesDir/objectbox
    val resolvedDbDir = File(context.filesDir, "objectbox")
    
    // The timestamp suffix gives each restore attempt its own file name in cacheDir.
    val tempZipFile = File(context.cacheDir, "restore_temp_${System.currentTimeMillis()}.zip")
    // Declared outside the try so the catch block can delete the extraction folder. It stays null
    // if failure happens before extraction begins.
    var tempDir: File? = null
    
    try {
        // 1. 复制文件到临时位置
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(tempZipFile).use { output ->
                input.copyTo(output)
            }
        } ?: return@withContext false
        
        // 2. 解压到临时目录
        tempDir = File(context.cacheDir, "temp_restore_obx_${System.currentTimeMillis()}")
        tempDir.mkdirs()
        // The trailing separator makes the prefix check below reject a sibling such as
        // temp_restore_obx_123x, whose path merely begins with the same characters as
        // temp_restore_obx_123.
        val tempDirPath = tempDir.canonicalPath + File.separator
        
        ZipInputStream(FileInputStream(tempZipFile)).use { zipInputStream ->
            var entry = zipInputStream.nextEntry
            while (entry != null) {
                val entryName = entry.name
                // Only entries inside the objectbox/ folder are used; for example,
                // objectbox/sub/a.bin is written as sub/a.bin in the temporary folder, while
                // other/a.bin is skipped.
                if (entryName.startsWith("objectbox/")) {
                    // 去掉 "objectbox/" 前缀
                    val relativePath = entryName.removePrefix("objectbox/")
                    // The bare objectbox/ folder entry leaves an empty relative path and is
                    // skipped.
                    if (relativePath.isNotEmpty()) {
                        val outputFile = File(tempDir, relativePath)
                        // 忽略会解压到临时目录之外的条目
                        if (outputFile.canonicalPath.startsWith(tempDirPath)) {
                            // A folder's own entry becomes that folder, not an empty file.
                            if (entry.isDirectory) {
                                outputFile.mkdirs()
                            } else {
                                // Parent folders are created because a zip may list a file before
                                // its folder's own entry, or without one at all.
                                outputFile.parentFile?.mkdirs()

                                // copyTo stops at the end of the current entry, so each file
                                // receives only its own bytes.
                                FileOutputStream(outputFile).use { output ->
                                    zipInputStream.copyTo(output)
                                }
                            }
                        }
                    }
                }
                // Closing the entry skips any unread bytes, so nextEntry starts at the following
                // entry.
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
        }
        
        // 3. 验证备份中包含 ObjectBox 数据库文件
        if (!tempDir.exists() || tempDir.listFiles().isEmpty()) {
            // An empty extraction means the zip held no usable objectbox/ files, and returning
            // here leaves the live database untouched.
            Log.e("DatabaseBackup", "备份的 ObjectBox 数据库文件不存在或为空")
            return@withContext false
        }
        
        // 尝试关闭当前数据库连接
        try {
            // The database is closed before its directory is deleted, and the holder is cleared so
            // the next getInstance opens the restored files. If closing fails, the failure is only
            // logged and the restore still goes ahead.
            ObjectBoxDatabase.close()
            Log.i("DatabaseBackup", " ObjectBox 数据库连接已关闭")
        } catch (e: Exception) {
            Log.w("DatabaseBackup", "关闭 ObjectBox 数据库连接失败: ${e.message}")
        }
        
        // 4. 删除当前 ObjectBox 数据库目录并替换为备份内容
        if (resolvedDbDir.exists()) {
            // Removing the whole directory first means no file from the old database remains
            // beside the restored ones.
            resolvedDbDir.deleteRecursively()
            Log.i("DatabaseBackup", " 旧 ObjectBox 数据库目录已删除")
        }
        // The directory is recreated even when it did not exist, so the copy below always has a
        // target.
        resolvedDbDir.mkdirs()
        
        // Top-level files are streamed here, and subdirectories are handed to
        // DatabaseBackupUtils.copyDirectory.
        val tempFiles = tempDir.listFiles() ?: arrayOf<File>()
        for (file in tempFiles) {
            val targetFile = File(resolvedDbDir, file.name)
            if (file.isDirectory) {
                // 递归复制子目录
                DatabaseBackupUtils.copyDirectory(file, targetFile)
            } else {
                FileInputStream(file).use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }
        }
        
        Log.i("DatabaseBackup", " ObjectBox 数据库文件已恢复")
        
        // 5. 清理临时文件
        tempZipFile.delete()
        tempDir.deleteRecursively()
        
        // 6. 重启应用
        DatabaseBackupUtils.restartApp(context)
        
        return@withContext true
    } catch (e: Exception) {
        // Exceptions from copying, extraction or replacement all end here. Both temporary paths
        // are deleted and false is returned.
        Log.e("DatabaseBackup", "恢复失败: ${e.message}", e)
        e.printStackTrace()
        // Cleanup has its own try, so an error while deleting cannot escape and replace the false
        // result.
        try {
            tempZipFile.delete()
            tempDir?.deleteRecursively()
        } catch (cleanupException: Exception) {
            cleanupException.printStackTrace()
        }
        false
    }
}
