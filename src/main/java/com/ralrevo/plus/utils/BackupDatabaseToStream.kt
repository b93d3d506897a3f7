/*
 * Zips the app's ObjectBox directory under filesDir into a caller-supplied stream on the IO
 * dispatcher and reports success as a Boolean. Entries are written by
 * DatabaseBackupUtils.addDirectoryToZip with the "objectbox" prefix, the prefix the import routine
 * looks for.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipOutputStream

/**
 * 将数据库备份到输出流
 */
suspend fun backupDatabaseToStream(
    context: Context,
    outputStream: OutputStream
): Boolean = withContext(Dispatchers.IO) {
    try {
        // 确定 ObjectBox 数据库目录
        val objectBoxDir = File(context.filesDir, "objectbox")
        // A missing directory returns false before any ZIP bytes reach the stream.
        if (!objectBoxDir.exists() || !objectBoxDir.isDirectory) {
            Log.e("DatabaseBackup", "ObjectBox 数据库目录不存在: ${objectBoxDir.absolutePath}")
            return@withContext false
        }
        // 创建 ZIP 输出流
        ZipOutputStream(outputStream).use { zipOut ->
            // 添加 ObjectBox 目录中的文件
            DatabaseBackupUtils.addDirectoryToZip(zipOut, objectBoxDir, "objectbox")
        }
        // Reached only after use has closed the ZipOutputStream, which finishes the archive and
        // also closes the caller's stream.
        Log.i("DatabaseBackup", "数据库备份到流成功")
        true
    } catch (e: Exception) {
        // Any failure, including one midway through writing, maps to false, so the stream may
        // already hold partial data.
        Log.e("DatabaseBackup", "备份到流失败: ${e.message}", e)
        false
    }
}
