/*
 * Turns a photo of a business card into contact fields. The Android bitmap is copied into an AWT
 * image for Tesseract, and the text lines that come back go to parseLines. Each line is handled on
 * its own: pattern-shaped values (email, website, phone numbers) are cut out first, and what is
 * left is sorted by field label or by keyword regex. The regexes are shared, immutable object
 * state. parseLines is public, so text from any source can be parsed without OCR.
 */
package com.ralrevo.plus.utils

import android.graphics.Bitmap
import java.awt.image.BufferedImage
import net.sourceforge.tess4j.Tesseract

/**
 * 名片识别：先读出图片上的文字行，再把文字行解析成姓名、电话（带标签）、公司、职位、邮箱、地址和网址。
 * 没有读到文字时各项都为空。
 */
object BusinessCardRecognizer {

    data class RecognizedContactInfo(
        val name: String = "",
        val phones: List<String> = emptyList(),
        // 号码 → 标签（手机 / 电话 / 传真 / 热线），没有标签的号码不在其中
        val phoneLabels: Map<String, String> = emptyMap(),
        val company: String = "",
        val position: String = "",
        val email: String = "",
        val address: String = "",
        val website: String = ""
    )

    /**
     * No dispatcher switch is made, so the pixel copy and the OCR run in the calling coroutine's
     * context.
     */
    suspend fun recognizeBusinessCard(bitmap: Bitmap): RecognizedContactInfo = parseLines(readLines(bitmap))

    // 读出图片上的文字行。设备上的 OCR 引擎在这里由 Tesseract（tess4j + 系统的 libtesseract，简体中文和英文）担任
    private fun readLines(bitmap: Bitmap): List<String> {
        /**
         * getPixels writes ARGB ints row by row with a stride of width, the same layout setRGB
         * reads, so the array passes straight across; a 1000x600 image needs 600,000 ints.
         * TYPE_INT_RGB ignores the alpha byte.
         */
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        val tesseract = Tesseract()
        // 空路径让 Tesseract 用 TESSDATA_PREFIX 或系统默认的语言包目录
        tesseract.setDatapath(System.getenv("TESSDATA_PREFIX"))
        /**
         * The two language models are joined with +, so one pass reads mixed Chinese and English
         * text.
         */
        tesseract.setLanguage("chi_sim+eng")
        /**
         * lines() splits on any line break and keeps blank lines; parseLines drops them after
         * trimming.
         */
        return tesseract.doOCR(image).lines()
    }

    private val emailRegex = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}""")
    private val websiteRegex = Regex("""(?i)(https?://|www\.)[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)+(/[^\s，,]*)?""")
    // 号码：可带 + 号、括号、空格、连接符和点号，至少 7 位数字
    private val phoneRegex = Regex("""\+?[(（]?\d[\d\s()（）.\-]{5,}\d""")
    /**
     * Eleven digits, starting with 1 and then 3-9. It labels numbers that have no label word and
     * decides whether a country code may be stripped.
     */
    private val mobileRegex = Regex("""^1[3-9]\d{9}$""")
    /**
     * The single letters M, T and F count only when no Latin letter comes before them and a colon,
     * a period or a digit follows. So "M: 138..." is a label but the M in "Mary" is not; (?i) lets
     * lowercase letters match too.
     */
    private val phoneLabelRegex = Regex(
        """(?i)(手机|移动电话|mobile|mob|cell|电话|座机|办公|总机|直线|tel|phone|传真|fax|热线|客服|hotline|(?<![A-Za-z])[MTF](?=\s*[:：.]|\s*\+?[(（]?\d))"""
    )
    /**
     * Anchored at the start of the line and followed by (?![A-Za-z]), so "Address:" is read as a
     * label but "addition" is not taken as "add".
     */
    private val fieldLabelRegex = Regex(
        """(?i)^(姓名|name|邮箱|电子邮件|e-?mail|网址|网站|web(site)?|url|地址|address|addr|add|公司|单位|company|职位|职务|title|position)(?![A-Za-z])\s*[:：]?\s*"""
    )
    private val companyRegex = Regex(
        """(?i)(公司|集团|有限|事务所|研究院|研究所|工作室|银行|医院|大学|学院|协会|商行|\bco\.|\bltd\b|\binc\b|\bcorp|\bcompany\b|\bllc\b|\bgroup\b|\blimited\b|\btechnolog)"""
    )
    private val positionRegex = Regex(
        """(?i)(经理|总监|总裁|主管|董事|主任|工程师|顾问|助理|专员|设计师|秘书|部长|处长|科长|会计|律师|医生|教授|老师|创始人|合伙人|销售|\bceo\b|\bcto\b|\bcfo\b|\bcoo\b|\bvp\b|manager|director|engineer|president|consultant|officer|assistant|designer|founder|partner|sales)"""
    )
    private val addressRegex = Regex(
        """(?i)([省市区县镇乡村路街道巷弄号室层楼]|大厦|广场|园区|\broad\b|\brd\.|\bstreet\b|\bst\.|\bavenue\b|\bave\b|\bbuilding\b|\bfloor\b|\broom\b|\bsuite\b)"""
    )
    private val chineseNameRegex = Regex("""^[\u4e00-\u9fa5]{2,4}$""")
    private val englishNameRegex = Regex("""^[A-Z][a-zA-Z'.-]*( [A-Z][a-zA-Z'.-]*){1,2}$""")

    /**
     * 把识别出的文字行解析成联系人信息：邮箱、网址、号码按格式取出（一行可有多个号码，号码前最近的标签词决定它的标签，
     * 没有标签的 1 开头 11 位号码记为手机）；剩下的文字按带标签的地址、公司、职位、地址样式、姓名的顺序归类，
     * 每项取第一个。
     */
    fun parseLines(lines: List<String>): RecognizedContactInfo {
        var name = ""
        val phones = mutableListOf<String>()
        val phoneLabels = mutableMapOf<String, String>()
        var company = ""
        var position = ""
        var email = ""
        var address = ""
        var website = ""
        val nameCandidates = mutableListOf<String>()

        for (rawLine in lines) {
            // OCR 常把单个汉字用空格隔开（"张 三"），合并掉；全角冒号换成半角
            var line = rawLine.trim()
                .replace('：', ':')
                .replace(Regex("""(?<=(^|\s)[\u4e00-\u9fa5]) (?=[\u4e00-\u9fa5](\s|$))"""), "")
            if (line.isEmpty()) continue

            // A match is cut from the line even when the field is already filled, so the digits of
            // a second email cannot later be read as a phone number or a name.
            emailRegex.find(line)?.let { match ->
                if (email.isEmpty()) email = match.value
                line = line.removeRange(match.range)
            }
            websiteRegex.find(line)?.let { match ->
                if (website.isEmpty()) website = match.value.trimEnd('.', '/')
                line = line.removeRange(match.range)
            }
            // 带"网址"标签但没有 www / http 的域名
            val label = fieldLabelRegex.find(line)?.groupValues?.get(1)?.lowercase() ?: ""
            // A line labelled as a website is consumed whole, and nothing else on it is parsed,
            // phone numbers included.
            if (label in listOf("网址", "网站", "web", "website", "url")) {
                if (website.isEmpty()) website = line.substring(label.length).trim(' ', ':')
                continue
            }

            // 号码：从右往左取出，号码的标签是它前面（上一个号码之后）最近的标签词
            val phoneMatches = phoneRegex.findAll(line).toList()
            if (phoneMatches.isNotEmpty()) {
                var start = 0
                for (match in phoneMatches) {
                    val phone = cleanPhone(match.value)
                    val digits = phone.count { it.isDigit() }
                    // A match outside 7-15 digits after cleaning is skipped, but start still moves
                    // past it, so its text is not searched for the next number's label.
                    if (digits in 7..15) {
                        // Only the text between the end of the previous match and this one is
                        // searched, and the last label word wins. In "Tel 010-12345678 Fax
                        // 010-87654321" the second number sees only " Fax " and is labelled as a
                        // fax.
                        val labelWord = phoneLabelRegex.findAll(line.substring(start, match.range.first))
                            .lastOrNull()?.value
                        val phoneLabel = labelWord?.let { phoneLabelFor(it) }
                            ?: if (mobileRegex.matches(phone)) "手机" else ""
                        // A number seen again on a later line is dropped and keeps the label it
                        // got first.
                        if (phone !in phones) {
                            phones.add(phone)
                            if (phoneLabel.isNotEmpty()) phoneLabels[phone] = phoneLabel
                        }
                    }
                    start = match.range.last + 1
                }
                // Removing ranges from the last match backwards keeps the earlier ranges valid,
                // because each removal only shifts the text to its right.
                line = phoneMatches.reversed().fold(line) { text, match -> text.removeRange(match.range) }
                // Label words are blanked only on lines that held a number. On other lines they
                // stay in the text and are classified with it.
                line = phoneLabelRegex.replace(line, " ")
            }

            // 剩余文字去掉标签和分隔符后再归类
            val fieldLabel = fieldLabelRegex.find(line)?.groupValues?.get(1)?.lowercase() ?: ""
            val text = fieldLabelRegex.replace(line, "").trim(' ', ':', '|', '/', ',', '，', ';', '；', '-', '·')
            if (text.isEmpty()) continue
            // Branch order decides ties. An explicit field label wins, then company keywords beat
            // position keywords, so a line containing both 有限公司 and 经理 becomes the company.
            when {
                fieldLabel in listOf("地址", "address", "addr", "add") -> if (address.isEmpty()) address = text
                fieldLabel == "姓名" || fieldLabel == "name" -> if (name.isEmpty()) name = text
                fieldLabel in listOf("公司", "单位", "company") -> if (company.isEmpty()) company = text
                fieldLabel in listOf("职位", "职务", "title", "position") -> if (position.isEmpty()) position = text
                companyRegex.containsMatchIn(text) -> if (company.isEmpty()) company = text
                positionRegex.containsMatchIn(text) -> {
                    // "张三 销售经理"：职位前面单独的 2-4 个汉字是姓名
                    val parts = text.split(Regex("""\s+"""))
                    // For "张三 销售经理" the parts are ["张三", "销售经理"]. The first part is 2-4 Chinese
                    // characters with no position keyword, so it goes to the front of the name
                    // candidates and the rest becomes the position.
                    if (parts.size > 1 && chineseNameRegex.matches(parts[0]) && !positionRegex.containsMatchIn(parts[0])) {
                        nameCandidates.add(0, parts[0])
                        if (position.isEmpty()) position = parts.drop(1).joinToString(" ")
                    } else if (position.isEmpty()) {
                        position = text
                    }
                }
                // The six-character floor keeps short text that merely contains one address
                // character, such as 村 or 市, out of the address.
                addressRegex.containsMatchIn(text) && text.length >= 6 -> if (address.isEmpty()) address = text
                else -> nameCandidates.add(text)
            }
        }

        // A labelled name takes precedence. Otherwise a Chinese-looking candidate beats an
        // English-looking one whatever the line order, and candidates that match neither pattern
        // are never used.
        if (name.isEmpty()) {
            name = nameCandidates.firstOrNull { chineseNameRegex.matches(it) }
                ?: nameCandidates.firstOrNull { englishNameRegex.matches(it) }
                ?: ""
        }
        return RecognizedContactInfo(
            name = name,
            phones = phones,
            phoneLabels = phoneLabels,
            company = company,
            position = position,
            email = email,
            address = address,
            website = website
        )
    }

    // 只保留数字和开头的 + 号；+86 / 0086 开头的手机号去掉国家码
    private fun cleanPhone(raw: String): String {
        // A + is kept only as the first character, and every separator is dropped, so "+86 (138)
        // 1234-5678" becomes "+8613812345678".
        val phone = buildString {
            for (c in raw) {
                if (c.isDigit() || (c == '+' && isEmpty())) append(c)
            }
        }
        val withoutCountry = phone.removePrefix("+86").removePrefix("0086")
        // The country code is dropped only when the remainder is a mobile number. "+8613812345678"
        // becomes "13812345678", but "+861012345678" stays as it is because "1012345678" has ten
        // digits.
        return if (mobileRegex.matches(withoutCountry)) withoutCountry else phone
    }

    /**
     * Any label word not listed, such as tel, phone, 座机 or T, maps to the general phone label.
     */
    private fun phoneLabelFor(word: String): String = when (word.lowercase()) {
        "手机", "移动电话", "mobile", "mob", "cell", "m" -> "手机"
        "传真", "fax", "f" -> "传真"
        "热线", "客服", "hotline" -> "热线"
        else -> "电话"
    }
}
