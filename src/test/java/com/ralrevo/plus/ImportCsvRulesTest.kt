/*
 * Exercises CsvImporter directly, without any UI. It covers phone-column normalization and header
 * auto-detection, the skip and naming rules of importCsv, and reading headers and rows from a
 * GBK-encoded CSV and from a minimal hand-built xlsx. Each input is written into the cache
 * directory and passed as a file Uri.
 */
package com.ralrevo.plus

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.utils.CsvImporter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The CSV/Excel import rules that decide what becomes a contact. */
@RunWith(RobolectricTestRunner::class)
class ImportCsvRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Writes the bytes to the cache directory under the given name and returns a file Uri to it.
     */
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    @Test fun phonesAreSplitCleanedAndValidatedAndColumnsDetected() {
        // Worked trace: 138-0013-8000 loses its dashes and becomes 13800138000, the repeat after /
        // is dropped, (010)1234567 becomes 0101234567, and 12 is dropped as invalid; the survivors
        // are joined with a semicolon.
        assertEquals("13800138000;0101234567", CsvImporter.normalizePhoneColumn("138-0013-8000/13800138000、(010)1234567和12"))
        // Exact header names win over headers that only contain a keyword.
        val mapping = CsvImporter.autoDetectColumns(listOf("公司名称", "姓名", "手机", "备注说明"))
        // 姓名 is column 1, 手机 is 2, 备注说明 is 3 and 公司名称 is 0.
        assertEquals(listOf(1, 2, 3, 0), with(mapping) { listOf(nameColumn, phoneColumn, remarkColumn, companyColumn) })
    }

    @Test fun importSkipsKnownAndRepeatedNumbersAndPrefixesOnlyRealNames() {
        val uri = file("rows.csv", "姓名,电话\nA,13800000001\n,13800000002\nB,13800000001\nC,13900000009\nD,abc\n".toByteArray())
        val mapping = CsvImporter.CsvColumnMapping(nameColumn = 0, phoneColumn = 1)
        // 5 is the category id, the set holds an already-known number, VIP is the name prefix, and
        // progress is ignored.
        val (contacts, errors) = CsvImporter.importCsv(context, uri, mapping, 5, mutableSetOf("13900000009"), "VIP") { _, _ -> }
        // A gets the prefix, while the blank name becomes 未知 without it. B repeats A's number, C
        // is already known and D has no valid phone, which gives three skips.
        assertEquals(listOf("VIPA", "未知"), contacts.map { it.name })
        assertEquals(setOf(5), contacts.map { it.categoryId }.toSet())
        assertEquals(3, errors.count { it.contains("跳过") })
    }

    @Test fun readsGbkCsvAndXlsxWithNumericPhones() {
        assertEquals(listOf("姓名", "电话"), CsvImporter.readCsvHeaders(context, file("gbk.csv", "姓名,电话\n张三,13800138000\n".toByteArray(charset("GBK")))))
        val xlsx = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("xl/sharedStrings.xml"))
                zip.write("<sst><si><t>姓名</t></si><si><t>手机号</t></si><si><t>张三</t></si></sst>".toByteArray())
                zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
                // Row 1 has no B cell, and C2 is a plain number in scientific form.
                zip.write(("<worksheet><sheetData><row><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>1</v></c></row>" +
                    "<row><c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"C2\"><v>1.3800138E10</v></c></row></sheetData></worksheet>").toByteArray())
            }
        }.toByteArray()
        val uri = file("book.xlsx", xlsx)
        val headers = CsvImporter.readCsvHeaders(context, uri)
        // The missing B1 cell reads as an empty header at index 1.
        assertEquals(listOf("姓名", "", "手机号"), headers)
        val contact = CsvImporter.readCsvContacts(context, uri, CsvImporter.autoDetectColumns(headers)).single()
        // The numeric cell comes back as the full phone number, without exponent or decimal.
        assertEquals("张三" to "13800138000", contact.name to contact.phone)
    }
}
