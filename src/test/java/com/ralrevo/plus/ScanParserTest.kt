/*
 * Checks the parsing rules of BusinessCardRecognizer.parseLines on fixed text lines, with no
 * picture or recognition in between. It also runs recognizeBusinessCard on a blank white bitmap.
 * Results are compared with data-class equality against RecognizedContactInfo values built by
 * hand.
 */
package com.ralrevo.plus

import android.graphics.Bitmap
import android.graphics.Color
import com.ralrevo.plus.utils.BusinessCardRecognizer
import com.ralrevo.plus.utils.BusinessCardRecognizer.RecognizedContactInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules that turn a card's recognised lines into the contact's fields. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanParserTest {
    private fun parse(vararg lines: String) = BusinessCardRecognizer.parseLines(lines.toList())

    @Test fun phonesTakeTheLabelBeforeThem() {
        // One line can hold two numbers, each taking the label just before it; "+86" and
        // separators are dropped, "M" counts as 手机 and a "邮编" code is not taken as a phone.
        val info = parse("手机：+86 138-0013-8000", "Tel: 010-8888 6666  Fax: (010) 8888-6667", "M 13912345678", "021-5555 6666", "邮编 200120")
        assertEquals(listOf("13800138000", "01088886666", "01088886667", "13912345678", "02155556666"), info.phones)
        // "02155556666" had no label before it, so it is in phones but has no entry in this map.
        assertEquals(mapOf("13800138000" to "手机", "01088886666" to "电话", "01088886667" to "传真", "13912345678" to "手机"), info.phoneLabels)
    }

    @Test fun emailWebsiteCompanyPositionNameAndAddress() {
        // "张 三" loses its space and the title after it becomes position; "E-mail:" and "地址："
        // prefixes are removed.
        assertEquals(
            RecognizedContactInfo(name = "张三", company = "上海远航科技有限公司", position = "销售经理", email = "zhang.san@example.com.cn",
                address = "上海市浦东新区世纪大道100号", website = "www.example.com.cn"),
            parse("上海远航科技有限公司", "张 三 销售经理", "E-mail: zhang.san@example.com.cn", "www.example.com.cn", "地址：上海市浦东新区世纪大道100号"))
        // English card: "Web:" is stripped, the "Room" line becomes the address, and email keeps
        // its default because no line holds one.
        assertEquals(
            RecognizedContactInfo(name = "John Smith", company = "Acme Trading Co., Ltd.", position = "Sales Director",
                address = "Room 1201, 88 Century Avenue", website = "shop.example.com"),
            parse("Acme Trading Co., Ltd.", "John Smith", "Sales Director", "Web: shop.example.com", "Room 1201, 88 Century Avenue"))
    }

    @Test fun aPictureWithNoTextGivesNothing() {
        val blank = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // A picture with no text must give the all-default RecognizedContactInfo rather than stray
        // fields.
        assertEquals(RecognizedContactInfo(), runBlocking { BusinessCardRecognizer.recognizeBusinessCard(blank) })
    }
}
