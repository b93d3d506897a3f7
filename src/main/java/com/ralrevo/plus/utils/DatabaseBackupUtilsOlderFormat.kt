/*
 * Reads a zipped backup without importing it. The objectbox/ entries are unpacked into a fresh
 * temp_import directory, and the database files found there decide which reader runs. The
 * ObjectBox reader opens the unpacked files as a separate store, counts connections, follow-ups
 * and relationships, and logs each relationship. Any exception in either function becomes an
 * ImportResult with success false and a message instead of being thrown.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Kept out of the build (the pom's excluded.sources): the first commit's readers of an older backup
// format from DatabaseBackupUtils, verbatim. They name boxdatabase types declared nowhere; the readers used
// are importContactsFromBackup (ImportContactsFromBackup.kt) and importFromObjectBoxBackup (ImportFromObjectBoxBackup.kt).
object DatabaseBackupUtils {

    /**
    * 从备份文件中读取联系人信息（不导入数据库）
    * @param context 上下文
    * @param uri 备份文件的URI（ZIP 格式）
    * @return 导入结果
    */
    suspend fun importContactsFromBackup(context: Context, uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        try {
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                // A null stream from the resolver is reported as a failure with zero counts.
                return@withContext ImportResult(false, 0, 0, 0, "无法读取备份文件")
            }

            inputStream.use { fip ->
                // 解压到临时目录
                val tempDir = File(context.filesDir, "temp_import")
                // Clearing the directory first keeps files left from an earlier run from being
                // taken for this backup's database.
                if (tempDir.exists()) {
                    tempDir.deleteRecursively()
                }
                tempDir.mkdirs()

                ZipInputStream(fip).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val entryName = entry.name

                        // 只解压 ObjectBox 文件
                        if (entryName.startsWith("objectbox/")) {
                            // "objectbox/local-objectbox.mdb" lands at
                            // temp_import/local-objectbox.mdb, the path the type check below looks
                            // for. Entries outside the objectbox/ prefix are never written.
                            val relativePath = entryName.substringAfter("objectbox/")
                            val file = File(tempDir, relativePath)

                            // An entry that isInsideDirectory rejects is only logged and skipped,
                            // so one bad entry does not stop the rest of the archive.
                            if (!isInsideDirectory(tempDir, file)) {
                                android.util.Log.w("DatabaseBackup", "跳过无效的条目: $entryName")
                            } else if (!entry.isDirectory) {
                                file.parentFile?.mkdirs()
                                // copyTo reads only the current entry's bytes, which leaves the
                                // zip stream ready for nextEntry.
                                file.outputStream().use { fout ->
                                    zip.copyTo(fout)
                                }
                            } else {
                                file.mkdirs()
                            }
                        }

                        entry = zip.nextEntry
                    }
                }

                // 检测备份文件类型并读取数据
                return@withContext if (File(tempDir, "local-objectbox.mdb").exists()) {
                    // 旧的 ObjectBox 备份格式，读取数据
                    importFromObjectBoxBackup(context, tempDir)
                } else if (File(tempDir, "tongxunlu.db").exists() || File(tempDir, "fasongdata.db").exists()) {
                    // 旧的 SQLite 备份格式
                    importFromSQLiteBackup(context, tempDir.listFiles()?.find { it.name == "tongxunlu.db" || it.name == "fasongdata.db" || it.name == "uid.db" })
                } else {
                    // Only objectbox/ entries are unpacked, so the SQLite names are found only
                    // when they sit under that prefix in the archive.
                    ImportResult(false, 0, 0, 0, "备份文件中找不到数据库文件")
                }
            }
        } catch (e: Exception) {
            // Both the log and the result use e.message, which shows as "null" in the templates
            // when the exception has no message.
            android.util.Log.e("DatabaseBackup", "读取失败: ${e.message}", e)
            e.printStackTrace()
            ImportResult(false, 0, 0, 0, "读取失败: ${e.message}")
        }
    }

    /**
     * 从 ObjectBox 备份导入联系人
     */
    private suspend fun importFromObjectBoxBackup(context: Context, tempDbDir: File): ImportResult = withContext(Dispatchers.IO) {
        // Declared outside try so that finally can close it even if build or a read throws; it
        // stays null when the early return fires.
        var backupStore: io.objectbox.BoxStore? = null
        try {
            // 检查备份文件
            val backupMdbFile = File(tempDbDir, "local-objectbox.mdb")
            if (!backupMdbFile.exists()) {
                return@withContext ImportResult(false, 0, 0, 0, "备份文件中找不到 local-objectbox.mdb")
            }

            // 从备份文件中读取数据
            backupStore = MyObjectBox.builder()
                .directory(tempDbDir)
                .name("local")
                .build()

            // Each .all call loads every entity of its type into memory, and only the sizes and
            // the logged fields are used.
            val connectionBox = backupStore.boxFor(ConnectionsEntity::class.java)
            val followUpBox = backupStore.boxFor(FollowUpsEntity::class.java)
            val relationshipBox = backupStore.boxFor(RelationshipEntity::class.java)

            val backupConnections = connectionBox.all
            val backupFollowUps = followUpBox.all
            val backupRelationships = relationshipBox.all

            android.util.Log.i("DatabaseBackup", "========== 开始读取ObjectBox备份数据 ==========")
            android.util.Log.i("DatabaseBackup", "readBackupData: connections=${backupConnections.size}, followUps=${backupFollowUps.size}, relationships=${backupRelationships.size}")

            // 打印人际关系数据
            if (backupRelationships.isNotEmpty()) {
                android.util.Log.i("DatabaseBackup", "人际关系数据:")
                backupRelationships.forEachIndexed { index, rel ->
                    android.util.Log.i("DatabaseBackup", "  [$index] ${rel.name} (${rel.phone}) - ${rel.relaid}")
                }
            } else {
                android.util.Log.w("DatabaseBackup", "备份文件中没有人际关系数据！")
            }

            // The arguments are success, the connection count, a zero third count, the follow-up
            // count, no message and the relationship count. This reader never fills the third
            // count.
            return@withContext ImportResult(true, backupConnections.size, 0, backupFollowUps.size, null, backupRelationships.size)
        } catch (e: Exception) {
            android.util.Log.e("DatabaseBackup", "读取备份数据失败: ${e.message}", e)
            return@withContext ImportResult(false, 0, 0, 0, "读取备份数据失败: ${e.message}")
        } finally {
            // Closing releases the store's hold on the files in temp_import, but the directory
            // stays on disk until the next import clears it.
            backupStore?.close()
        }
    }
}
