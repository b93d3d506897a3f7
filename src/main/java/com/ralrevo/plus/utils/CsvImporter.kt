/*
 * Imports contact lists from a user-chosen CSV, text or .xlsx file and turns them into Contact
 * objects. Bytes are read through the ContentResolver with a size cap and checked by their leading
 * bytes. Text is then decoded as UTF-8, with a GBK/GB2312 fallback, and split as CSV; zip archives
 * are unpacked and streamed through SAX handlers instead. Both paths yield string rows whose first
 * row is the header. A caller reads headers with readCsvHeaders, builds a CsvColumnMapping by hand
 * or via autoDetectColumns, then passes it to importCsv or readCsvContacts, which map each data
 * row onto Contact fields. Phone cells are split into several numbers, cleaned, filtered by length
 * and joined with ';'.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.ralrevo.plus.data.model.Contact
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.StringReader
import java.math.BigDecimal
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.SAXParserFactory
import kotlin.text.Charsets
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Holds only immutable regex fields; each parse keeps its state in locals or in a SAX handler
 * created for that call, so separate calls share no state.
 */
object CsvImporter {
    private val mobilePhoneRegex = Regex("^1[3-9]\\d{9}$")
    private val digitRegex = Regex("\\d+")

    /** 清理单个电话号码：去除空白、连接符、括号和点号，只保留数字及开头的+号 */
    private fun cleanSinglePhone(rawPhone: String): String {
        // Full-width brackets are first mapped to ASCII so the later replaces strip them too, and
        // the full-width plus becomes '+' only after trim. Example: "＋86 (138) 0013-8000" becomes
        // "+8613800138000".
        val s = rawPhone
            .replace(" ", "").replace("\u00A0", "").replace("\t", "")
            .replace("-", "").replace("—", "").replace("–", "")
            .replace("_", "").replace("（", "(").replace("）", ")")
            .replace("【", "[").replace("】", "]")
            .replace("(", "").replace(")", "").replace("[", "").replace("]", "")
            .replace(".", "").replace("．", "")
            .trim().replace("＋", "+")
        return buildString {
            for (c in s) {
                // Keeps digits, plus a '+' only while nothing has been appended yet, so letters
                // and any later '+' are dropped: "a+12+34" gives "+1234".
                if (c.isDigit() || (c == '+' && isEmpty())) append(c)
            }
        }
    }

    /** 对电话号码进行合法性校验：1开头的移动号码(11位)或固话(7-15位) */
    fun isValidPhone(phone: String): Boolean {
        // The length checks below run on the cleaned string, so a leading '+' counts as one
        // character: "+8613800138000" has length 14 and passes.
        val cleaned = cleanSinglePhone(phone)
        if (cleaned.isEmpty()) return false
        // Any 11-character value also lies in 7..15, so in effect a phone is valid when its
        // cleaned length is 7 to 15: "12345" (5) fails, "13800138000" (11) passes.
        if (cleaned.length == 11 && cleaned.startsWith("1")) return true
        if (cleaned.length in 7..15) return true
        return false
    }

    /**
     * 将单个单元格内容按【换行符、中英文逗号、中文分号、各类斜杠、竖线、顿号、&、和/及/或者】拆分为多个电话号码。
     * 多个电话用分号(;)拼接存储，并对每个电话清理后进行合法性校验（1开头的11位或7-15位），
     * 校验不通过的号码自动忽略，重复号码只保留一个。
     */
    fun normalizePhoneColumn(rawText: String?): String {
        // Null, empty or whitespace-only input yields an empty string, which importCsv treats as
        // having no valid phone.
        if (rawText.isNullOrBlank()) return ""
        // All separators are first rewritten to ';' so one split handles them; pieces are trimmed,
        // and empty pieces, such as those from "a,,b" or a trailing comma, are dropped.
        val segments = rawText
            .replace("\r\n", ";")   // windows换行符
            .replace("\n", ";")     // unix换行符
            .replace("\r", ";")     // 旧版Mac换行符
            .replace("；", ";")
            .replace("，", ";")
            .replace(",", ";")      // 英文逗号
            .replace("/", ";")      // 正斜杠
            .replace("\\", ";")     // 反斜杠
            .replace("|", ";")      // 竖线
            .replace("、", ";")     // 中文顿号
            .replace("&", ";")      // &符号
            .replace("和", ";")     // 中文"和"
            .replace("及", ";")     // 中文"及"
            .replace("或者", ";")   // 中文"或者"
            .split(";")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // 清理后长度不符合要求的视为脏数据，自动忽略
        val valid = segments.map { cleanSinglePhone(it) }.filter { it.isNotEmpty() && isValidPhone(it) }
        // Duplicates are removed after cleaning, so "138 0013 8000" and "13800138000" collapse to
        // one entry. Example: "13800138000，021-12345678和123" yields "13800138000;02112345678",
        // because the 3-digit piece fails the length check.
        return valid.distinct().joinToString(";")
    }

    /** 将字节数组解码为文本，优先 UTF-8，出现乱码时依次尝试 GBK、GB2312（处理 Windows Excel 另存的 CSV） */
    private fun decodeCsvText(bytes: ByteArray): String {
        // 去除 UTF-8 BOM
        val content = if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            // Drops the three-byte UTF-8 byte order mark so it does not become a stray character
            // at the start of the first header cell.
            bytes.copyOfRange(3, bytes.size)
        } else bytes

        // 优先 UTF-8
        var text = String(content, Charsets.UTF_8)
        // 检测是否有替换字符（乱码标志）
        var badChars = text.count { it == '\uFFFD' }
        // UTF-8 有乱码，尝试其他编码，取乱码最少的结果
        for (charsetName in listOf("GBK", "GB2312")) {
            // Candidates are tried in list order and stop once a decoding has no U+FFFD. A
            // candidate replaces the current text only with strictly fewer, so on a tie UTF-8 is
            // kept. Example: a GBK file decodes with many U+FFFD as UTF-8 but cleanly as GBK, and
            // GB2312 is then never tried.
            if (badChars == 0) break
            try {
                // Charset.forName throws for an unsupported charset; that failure is ignored and
                // the next name is tried.
                val candidate = String(content, Charset.forName(charsetName))
                val candidateBadChars = candidate.count { it == '\uFFFD' }
                if (candidateBadChars < badChars) {
                    text = candidate
                    badChars = candidateBadChars
                }
            } catch (e: Exception) {
            }
        }
        return text
    }

    /** 解析 CSV 为二维表格，支持双引号包裹的单元格（内含逗号/换行）和 "" 转义 */
    private fun splitCsvRows(text: String): List<List<String>> {
        // The delimiter is chosen once from the first non-blank line, preferring comma, then tab,
        // then semicolon; text with no non-blank line yields no rows.
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return emptyList()
        val delimiter = when {
            firstLine.contains(",") -> ","
            firstLine.contains("\t") -> "\t"
            firstLine.contains(";") -> ";"
            else -> ","
        }
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var i = 0
        // Single-pass state machine: inQuotes decides whether delimiters and newlines end a cell
        // or are kept as text.
        while (i < text.length) {
            val c = text[i]
            when {
                inQuotes -> when {
                    c == '"' -> when {
                        // Inside quotes, a doubled quote is an escaped literal quote and i++ skips
                        // its second half; a lone quote closes quoted mode. Example: a,"b,""c"""
                        // followed by a newline gives the row [a, b,"c"].
                        i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                        else -> inQuotes = false
                    }
                    else -> cell.append(c)
                }
                // Outside quotes, a quote anywhere in a cell switches to quoted mode; the quote
                // itself is not stored.
                c == '"' -> inQuotes = true
                // All three delimiters are one character long, so the adjustment here adds zero
                // and the i++ below moves past the delimiter.
                text.startsWith(delimiter, i) -> { row.add(cell.toString()); cell.clear(); i += delimiter.length - 1 }
                // A newline outside quotes closes both the cell and the row; a blank line thus
                // gives a one-cell row [""], which the row loops in importCsv and readCsvContacts
                // skip.
                c == '\n' -> { row.add(cell.toString()); rows.add(row); row = mutableListOf(); cell.clear() }
                // Carriage returns outside quotes are dropped, so CRLF and LF files split the same
                // way; inside quotes they stay in the cell text.
                c == '\r' -> { /* 忽略，统一换行符 */ }
                else -> cell.append(c)
            }
            i++
        }
        // Flushes a last row that has no trailing newline; when the text ends with a newline both
        // are empty and no extra row is added.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
        return rows
    }

    /**
     * 读取表格文件并解析为二维数据（第一行为表头）。
     * 支持 CSV/TXT（优先 UTF-8，乱码时尝试 GBK/GB2312）和 Excel (.xlsx)。
     */
    private fun readTableRows(context: Context, uri: Uri): List<List<String>> {
        // Checks run in a fixed order: empty, too large, legacy OLE signature, then ZIP versus
        // text. An oversized .xls therefore gets the size message rather than the format message.
        val contentBytes = readBytes(context, uri)

        if (contentBytes.isEmpty()) {
            throw Exception("文件为空")
        }
        if (contentBytes.size > MAX_IMPORT_FILE_BYTES) {
            // Integer division truncates: 31,500,000 bytes is reported as 30.
            val sizeMb = contentBytes.size / 1024 / 1024
            throw Exception("文件过大（${sizeMb}MB），请删除表格中的图片或仅保留需导入的工作表，也可另存为 CSV 后导入")
        }
        if (isOleBytes(contentBytes)) {
            throw Exception("暂不支持旧版 xls 格式，请用 Excel/WPS 另存为 xlsx 或 CSV 后导入")
        }

        // Only the leading bytes decide the route; the file name and MIME type are not consulted,
        // and anything without the ZIP signature is decoded as text.
        val isZip = isZipBytes(contentBytes)
        val rows = if (isZip) {
            // 有效 ZIP 包 → 读取 Excel 工作表
            try {
                parseXlsxRows(context, contentBytes)
            } catch (e: SAXException) {
                throw Exception(e.message ?: "Excel解析中断")
            } catch (e: Throwable) {
                Log.e("CsvImporter", "XLSX解析失败", e)
                throw Exception("Excel文件读取失败（可能已损坏、已加密或格式不标准），请用 Excel/WPS 另存为 CSV 后导入")
            }
        } else {
            // 普通 CSV/文本（含 BOM、GBK 编码等情况）
            splitCsvRows(decodeCsvText(contentBytes))
        }

        // A file whose first row is missing or entirely blank is rejected, with the message chosen
        // by which parser ran.
        if (rows.isEmpty() || rows[0].all { it.isBlank() }) {
            if (isZip) {
                throw Exception("未能从Excel中读取到有效数据，请确认工作表内有表头和数据，或用 Excel/WPS 另存为 CSV 后导入")
            } else {
                throw Exception("未能从CSV中读取到有效数据，请检查文件内容")
            }
        }

        return rows
    }

    /** 文件过大阈值（单位字节）。超过此值直接拒绝导入。 */
    private const val MAX_IMPORT_FILE_BYTES = 30L * 1024 * 1024
    /** 工作表行数上限（含表头）。超过则拒绝导入。 */
    private const val MAX_SHEET_ROWS = 50000

    private fun readBytes(context: Context, uri: Uri): ByteArray {
        // openInputStream may return null, in which case "无法打开文件" is thrown. The stream is closed
        // by use.
        // Reading stops once the size limit is passed, so an oversized file is never held whole.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            // Size is checked before each read, so the result holds at most MAX_IMPORT_FILE_BYTES
            // plus one 8192-byte buffer; a file over the limit still arrives longer than the limit
            // and is rejected by readTableRows.
            while (out.size() <= MAX_IMPORT_FILE_BYTES) {
                val n = stream.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
        throw Exception("无法打开文件")
    }

    /**
     * Compares only the first four bytes; input shorter than four bytes never matches. A match is
     * routed to parseXlsxRows.
     */
    private fun isZipBytes(b: ByteArray): Boolean =
        b.size >= 4 && b[0] == 0x50.toByte() && b[1] == 0x4B.toByte() &&
            b[2] == 0x03.toByte() && b[3] == 0x04.toByte()

    /**
     * The same four-byte test for the legacy binary container, which readTableRows rejects before
     * the ZIP check.
     */
    private fun isOleBytes(b: ByteArray): Boolean =
        b.size >= 4 && b[0] == 0xD0.toByte() && b[1] == 0xCF.toByte() &&
            b[2] == 0x11.toByte() && b[3] == 0xE0.toByte()

    /**
     * 读取 xlsx 为二维表格（第一行为表头）。
     *
     * 实现方式：手写轻量 xlsx 解析（写入缓存文件后用 ZipFile 读取，SAX 流式解析 sheet XML），
     * 不依赖 Apache POI。
     *
     * 加密/损坏/格式不支持 → 抛异常，由上层提示用户另存为 CSV。
     */
    @Throws(Exception::class)
    private fun parseXlsxRows(context: Context, bytes: ByteArray): List<List<String>> {
        // ZipFile needs a file on disk, so the bytes are copied to the cache directory under a
        // millisecond-stamped name; the finally block deletes it whether parsing returns or
        // throws.
        val tmp = File(context.cacheDir, "import_${System.currentTimeMillis()}.xlsx")
        tmp.writeBytes(bytes)
        try {
            return ZipFile(tmp).use { zip ->
                val entries = Collections.list(zip.entries())
                // 1. 读取共享字符串表 xl/sharedStrings.xml（字符串类型单元格的文本多数存在这里）
                val sharedStrings = entries
                    .firstOrNull { normalizedEntryName(it) == "xl/sharedStrings.xml" }
                    ?.let { zip.getInputStream(it).use { stream -> parseSharedStrings(stream) } }
                    ?: emptyList()

                // 2. 找到所有 xl/worksheets/sheetN.xml（或直接 worksheets/）
                val sheetEntries = entries
                    .filter { !it.isDirectory && normalizedEntryName(it)
                        .matches(Regex("(?:xl/)?worksheets/sheet\\d+\\.xml"))
                        && !normalizedEntryName(it).startsWith("__MACOSX") }

                if (sheetEntries.isEmpty()) {
                    throw Exception("Excel文件中没有找到工作表（sheet1.xml）")
                }

                // Every matching sheet is parsed in full, so any sheet over the row limit fails
                // the whole import even if it would not be chosen; maxByOrNull keeps the first of
                // several sheets tied for most rows.
                val allSheetRows = sheetEntries.map { entry ->
                    zip.getInputStream(entry).use { stream -> parseSheetRows(stream, sharedStrings) }
                }
                // 如果多个 sheet，取行数最多的那个
                allSheetRows.maxByOrNull { it.size } ?: emptyList()
            }
        } finally {
            tmp.delete()
        }
    }

    /**
     * A null name becomes empty and leading slashes are trimmed, so "/xl/sharedStrings.xml" still
     * matches the expected paths.
     */
    private fun normalizedEntryName(entry: ZipEntry): String =
        entry.name.orEmpty().trimStart('/')

    /** 解析 sharedStrings.xml，抽出每个 <si> 下所有 <t> 的文本拼接 */
    private fun parseSharedStrings(input: InputStream): List<String> {
        // Result indices follow the order of <si> elements, which is the index a t="s" cell stores
        // in its <v>.
        val result = mutableListOf<String>()
        val factory = SAXParserFactory.newInstance()
        val parser = factory.newSAXParser()
        val handler = object : DefaultHandler() {
            private var inT = false
            private val currentText = StringBuilder()
            // 不加载外部实体
            override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
                InputSource(StringReader(""))
            // Each <si> clears the buffer and every <t> inside it appends, so rich text split into
            // several runs is joined into one string.
            override fun startElement(uri: String?, localName: String?, qName: String?, attrs: Attributes?) {
                when (xmlTag(localName, qName)) {
                    "si" -> currentText.setLength(0)
                    "t" -> inT = true
                }
            }
            override fun characters(ch: CharArray?, start: Int, length: Int) {
                // A single text node may arrive in several chunks, so text is appended rather than
                // assigned.
                if (inT && ch != null) currentText.append(ch, start, length)
            }
            // Closing <si> commits the buffer even when no <t> was seen, which keeps later indices
            // aligned by adding an empty entry.
            override fun endElement(uri: String?, localName: String?, qName: String?) {
                when (xmlTag(localName, qName)) {
                    "t" -> inT = false
                    "si" -> result.add(currentText.toString())
                }
            }
        }
        parser.parse(input, handler)
        return result
    }

    /**
     * SAX 回调在不同 XMLReader/解析器实现下，localName 或 qName 其中一个可能为空；
     * namespace-aware 状态下 qName 常为带前缀的 "x:si"、"x:t"。只按精确标签名判断会漏事件。
     */
    private fun xmlTag(localName: String?, qName: String?): String {
        // Prefers a non-empty localName, falls back to qName, then drops any prefix: ("", "x:si")
        // gives "si", "c" stays "c", and (null, null) gives an empty string that matches no tag.
        val a = localName?.takeIf { it.isNotEmpty() } ?: qName.orEmpty()
        return a.substringAfter(':')
    }

    private fun normalizeNumericCell(raw: String): String {
        val t = raw.trim()
        // Only plain decimal or scientific-notation text is rewritten; trimming applies just to
        // the match, so text that does not match comes back untrimmed.
        if (Regex("-?\\d+(\\.\\d+)?([Ee][+-]?\\d+)?").matches(t)) {
            return try {
                // "1.50" becomes "1.5" and "1.3800138E10" becomes "13800138000", so numeric phone
                // cells stored in exponent form come back as plain digits.
                BigDecimal(t).stripTrailingZeros().toPlainString()
            } catch (_: Exception) {
                raw
            }
        }
        return raw
    }

    private fun cellRefToColumnIndex(ref: String?): Int {
        // Reads the leading uppercase letters as base 26 with A=1, then subtracts one: "A1" gives
        // 0 and "AB12" gives 1*26+2-1 = 27. A missing reference, or one not starting with A-Z,
        // gives -1.
        if (ref.isNullOrEmpty()) return -1
        var x = 0
        for (ch in ref) {
            val c = ch.code
            if (c !in 65..90) break // 'A'-'Z'
            x = x * 26 + (c - 64)
        }
        return x - 1
    }

    /** 解析单个 sheetN.xml，按行返回单元格值（行数有上限，超过则抛出异常） */
    private fun parseSheetRows(input: InputStream, sharedStrings: List<String>): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val factory = SAXParserFactory.newInstance()
        val parser = factory.newSAXParser()
        val handler = object : DefaultHandler() {
            // State is reset per element: cellValues on each <row>, and type, reference and text
            // on each <c>. The handler depends on <c> being nested in <row> and on <v>/<t> being
            // nested in <c>.
            private var cellValues = mutableListOf<String>()
            private var cellType = ""
            private var cellRef = ""
            private val cellText = StringBuilder()
            private var collecting = false

            // 不加载外部实体
            override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
                InputSource(StringReader(""))

            override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
                when (xmlTag(localName, qName)) {
                    "row" -> cellValues = mutableListOf()
                    "c" -> {
                        // t selects how the value is read ("s" means a shared-string index) and r
                        // gives the column; both become empty when absent.
                        cellType = attributes?.getValue("t").orEmpty()
                        cellRef = attributes?.getValue("r").orEmpty()
                        cellText.setLength(0)
                        collecting = false
                    }
                    "v", "t" -> collecting = true
                }
            }

            // Text is collected only inside <v> or <t>, so formula text in <f> never enters the
            // value, while an inline string's <t> does.
            override fun characters(ch: CharArray?, start: Int, length: Int) {
                if (collecting && ch != null) cellText.append(ch, start, length)
            }

            override fun endElement(uri: String?, localName: String?, qName: String?) {
                when (xmlTag(localName, qName)) {
                    "c" -> {
                        val raw = cellText.toString()
                        // Non-shared cells, including inline strings and formula results, go
                        // through normalizeNumericCell, so numeric-looking text in them is
                        // reformatted as well.
                        val value = if (cellType == "s") {
                            // t="s" → v 是 sharedStrings 索引，索引无效时为空
                            val idx = raw.toIntOrNull()
                            // A non-numeric or out-of-range index yields an empty cell instead of
                            // throwing.
                            if (idx != null) sharedStrings.getOrElse(idx) { "" } else ""
                        } else {
                            normalizeNumericCell(raw)
                        }
                        // Empty cells may be absent from the XML, so the list is padded with "" up
                        // to the column: a row holding only B1 and D1 becomes ["", b, "", d]. With
                        // no reference, or a column already passed, the value is simply appended.
                        val col = cellRefToColumnIndex(cellRef)
                        if (col >= 0) {
                            while (cellValues.size < col) cellValues.add("")
                        }
                        cellValues.add(value)
                    }
                    "row" -> {
                        // Whitespace counts as content here. Rows with only empty strings are
                        // dropped entirely, so row positions in the result, and the row numbers
                        // importCsv reports, count only kept rows.
                        if (cellValues.any { it.isNotEmpty() }) {
                            rows.add(cellValues.toList())
                            // This throws as soon as the 50,001st non-empty row is added, header
                            // included. Rows with no values are never counted.
                            if (rows.size > MAX_SHEET_ROWS) {
                                throw SAXException("数据行数超过${MAX_SHEET_ROWS}行，请拆分后导入，或用 Excel/WPS 另存为 CSV 后导入")
                            }
                        }
                    }
                    "v", "t" -> collecting = false
                }
            }
        }
        // A SAXException thrown from the handler stops parsing at once and propagates up to
        // readTableRows.
        parser.parse(input, handler)
        return rows
    }

    /**
     * 读取CSV文件并提取表头（第一行）
     * 通过 ContentResolver 读取文件内容
     */
    fun readCsvHeaders(context: Context, uri: Uri): List<String> {
        // Only SecurityException is handled here; other failures from readTableRows reach the
        // caller with their own messages.
        return try {
            val rows = readTableRows(context, uri)
            // Header cells are trimmed so that " 姓名 " still matches the exact comparisons in
            // autoDetectColumns.
            rows.firstOrNull()?.map { it.trim() } ?: emptyList()
        } catch (e: SecurityException) {
            // 权限错误，打开设置页面
            Handler(Looper.getMainLooper()).post {
                // Posting to the main looper lets this run when readCsvHeaders is called off the
                // UI thread; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context open the settings
                // screen.
                Toast.makeText(context, "读取文件失败，请检查应用权限设置", Toast.LENGTH_LONG).show()
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            // The caller still gets an exception after the toast and settings screen are
            // scheduled, so no headers are returned in this case.
            throw Exception("读取文件失败，请检查应用权限设置")
        }
    }

    /**
     * 自动识别常见列
     */
    fun autoDetectColumns(headers: List<String>): CsvColumnMapping {
        // Every index starts at -1, meaning unmapped, and each field keeps the first header that
        // matches it.
        val mapping = CsvColumnMapping()
        
        // First pass checks exact names for name and phone only, so an exact match wins over an
        // earlier header that merely contains a keyword.
        headers.forEachIndexed { index, header ->
            val lowerHeader = header.lowercase()
            
            // 姓名
            if (mapping.nameColumn == -1 && (
                lowerHeader == "姓名" || lowerHeader == "联系人姓名" || 
                lowerHeader == "名字" || lowerHeader == "name"
            )) {
                mapping.nameColumn = index
            }
            
            // 电话
            if (mapping.phoneColumn == -1 && (
                lowerHeader == "手机号" || lowerHeader == "手机号码" || 
                lowerHeader == "移动电话" || lowerHeader == "mobile" || 
                lowerHeader == "cell phone"
            )) {
                mapping.phoneColumn = index
            }
        }

        // Second pass fills still-unmapped fields by substring, and one header may fill several
        // fields. Example: ["公司名称", "联系人", "手机"] maps both name and company to 0 and phone to 2,
        // since "公司名称" contains "名称".
        headers.forEachIndexed { index, header ->
            val h = header.lowercase()

            if (mapping.nameColumn == -1 && (
                h.contains("姓名") || h.contains("名称") ||
                h.contains("公司") ||
                h.contains("name") || h.contains("company") ||
                h.contains("联系人")
            )) {
                mapping.nameColumn = index
            }

            // Matching is by substring after lowercasing, so "Telephone" also matches "tel".
            if (mapping.phoneColumn == -1 && (
                h.contains("电话") || h.contains("手机") || h.contains("手机号") ||
                h.contains("tel") || h.contains("phone") || h.contains("mobile")
            )) {
                mapping.phoneColumn = index
            }

            if (mapping.remarkColumn == -1 && (
                h.contains("备注") || h.contains("说明") ||
                h.contains("remark") || h.contains("note")
            )) {
                mapping.remarkColumn = index
            }

            if (mapping.addressColumn == -1 && (
                h.contains("地址") || h.contains("住址") ||
                h.contains("address")
            )) {
                mapping.addressColumn = index
            }

            if (mapping.companyColumn == -1 && (
                h.contains("公司") || h.contains("单位") || h.contains("企业") ||
                h.contains("company") || h.contains("organization") || h.contains("org")
            )) {
                mapping.companyColumn = index
            }

            if (mapping.positionColumn == -1 && (
                h.contains("职位") || h.contains("职务") || h.contains("岗位") ||
                h.contains("position") || h.contains("title") || h.contains("job")
            )) {
                mapping.positionColumn = index
            }
        }
        
        return mapping
    }
    
    /**
     * 导入CSV并返回联系人列表
     * 使用Pair返回成功联系人和错误信息
     */
    fun importCsv(
        context: Context,
        uri: Uri,
        mapping: CsvColumnMapping,
        categoryId: Int?,
        existingPhones: MutableSet<String>,
        namePrefix: String = "",
        onProgress: (current: Int, total: Int) -> Unit
    ): Pair<List<Contact>, List<String>> {
        val successContacts = mutableListOf<Contact>()
        val errors = mutableListOf<String>()

        val rows = try {
            readTableRows(context, uri)
        } catch (e: Exception) {
            // A read or format failure returns no contacts and a single message instead of
            // throwing.
            return Pair(emptyList(), listOf(e.message ?: "无法打开文件"))
        }

        // The first row is the header, so dataLines index 0 is file row 2; that is why the
        // messages use index + 2.
        val dataLines = rows.drop(1)
        val totalLines = dataLines.size
        
        try {
            // onProgress gets a 1-based count before each row is examined, blank rows included, so
            // it reaches totalLines on the last row.
            dataLines.forEachIndexed { index, row ->
                onProgress(index + 1, totalLines)
                
                // 跳过空行
                if (row.all { it.isBlank() }) return@forEachIndexed
                
                try {
                    // An unmapped column is -1, and getOrElse returns "" for it, as for any index
                    // past the row's end.
                    val name = row.getOrElse(mapping.nameColumn) { "" }.trim()
                    val rawPhone = row.getOrElse(mapping.phoneColumn) { "" }.trim()
                    
                    // 使用分号拼接方式解析电话列
                    val phone = normalizePhoneColumn(rawPhone)
                    
                    if (phone.isEmpty()) {
                        errors.add("第${index + 2}行：未找到有效的电话号码（清理后数字位数不在7-15位范围内），已跳过。原始内容：${rawPhone}")
                        return@forEachIndexed
                    }
                    
                    // 检查是否有重复号码：检查分号拆分后的第一个有效号码
                    val firstPhone = phone.split(";").firstOrNull() ?: ""
                    val cleanedPhone = cleanSinglePhone(firstPhone)
                    if (cleanedPhone.isNotEmpty() && existingPhones.contains(cleanedPhone)) {
                        // Keeps the first three and last four characters: "13800138000" is shown
                        // as "138****8000".
                        val firstPhoneMasked = "${firstPhone.take(3)}****${firstPhone.takeLast(4)}"
                        errors.add("第${index + 2}行：电话号码 $firstPhoneMasked 已存在，已跳过")
                        return@forEachIndexed
                    }

                    val remark = row.getOrElse(mapping.remarkColumn) { "" }.trim()
                    val address = row.getOrElse(mapping.addressColumn) { "" }.trim()
                    val company = row.getOrElse(mapping.companyColumn) { "" }.trim()
                    val position = row.getOrElse(mapping.positionColumn) { "" }.trim()
                    
                    // The prefix is added only to a non-empty name; an empty name becomes the
                    // fixed placeholder without the prefix.
                    val finalName = if (namePrefix.isNotEmpty() && name.isNotEmpty()) {
                        namePrefix + name
                    } else {
                        name.ifEmpty { "未知" }
                    }
                    
                    val contact = Contact(
                        name = finalName,
                        phone = phone.ifEmpty { null },
                        categoryId = categoryId,
                        remark = remark.ifEmpty { null },
                        address = address.ifEmpty { null },
                        company = company.ifEmpty { null },
                        position = position.ifEmpty { null },
                        createdAt = LocalDateTime.now(),
                        updatedAt = LocalDateTime.now()
                    )
                    successContacts.add(contact)
                    
                    // 添加到已存在的号码集合
                    phone.split(";").forEach { p ->
                        val cleaned = cleanSinglePhone(p)
                        if (cleaned.isNotEmpty()) existingPhones.add(cleaned)
                    }
                    
                } catch (e: Exception) {
                    // A failure in one row is recorded and the loop moves on to the next row.
                    errors.add("第${index + 2}行：解析失败 - ${e.message}")
                }
            }

        } catch (e: Exception) {
            // Catches failures outside the per-row try, such as one thrown by onProgress, and
            // keeps the contacts collected before it.
            errors.add("解析文件失败: ${e.message}")
        }

        return Pair(successContacts, errors)
    }

    /**
     * 读取联系人列表（不写数据库）
     */
    fun readCsvContacts(
        context: Context,
        uri: Uri,
        mapping: CsvColumnMapping
    ): List<Contact> {
        // Unlike importCsv, read failures propagate to the caller, no duplicate check or name
        // prefix is applied, and rows without a valid phone are still returned.
        val rows = readTableRows(context, uri)
        val dataLines = rows.drop(1)
        val result = mutableListOf<Contact>()
        for (row in dataLines) {
            if (row.all { it.isBlank() }) continue
            // A row that throws while its Contact is being built is skipped without any message.
            try {
                val name = row.getOrElse(mapping.nameColumn) { "" }.trim().ifEmpty { "未知" }
                val rawPhone = row.getOrElse(mapping.phoneColumn) { "" }.trim()
                // When no number survives normalization, the trimmed raw cell text is kept as the
                // phone, and null is used only when that is empty too.
                val phone = normalizePhoneColumn(rawPhone)
                val remark = row.getOrElse(mapping.remarkColumn) { "" }.trim()
                val address = row.getOrElse(mapping.addressColumn) { "" }.trim()
                val company = row.getOrElse(mapping.companyColumn) { "" }.trim()
                val position = row.getOrElse(mapping.positionColumn) { "" }.trim()
                result.add(
                    Contact(
                        name = name,
                        phone = phone.ifEmpty { rawPhone.ifEmpty { null } },
                        company = company.ifEmpty { null },
                        position = position.ifEmpty { null },
                        categoryId = null,
                        remark = remark.ifEmpty { null },
                        address = address.ifEmpty { null },
                        createdAt = LocalDateTime.now(),
                        updatedAt = LocalDateTime.now()
                    )
                )
            } catch (_: Exception) {
            }
        }
        return result
    }

    /**
     * Column indices into a data row; -1 means unmapped and reads as an empty string. The fields
     * are vars so that autoDetectColumns or a caller can fill them in place.
     */
    data class CsvColumnMapping(
        var nameColumn: Int = -1,
        var phoneColumn: Int = -1,
        var companyColumn: Int = -1,
        var remarkColumn: Int = -1,
        var addressColumn: Int = -1,
        var positionColumn: Int = -1
    )
    
    /**
     * 导入结果：成功、跳过、出错数量及错误信息
     */
    data class ImportResult(
        val successCount: Int,
        val skipCount: Int,
        val errorCount: Int,
        val errors: List<String>
    )
}
