/*
 * Turns a past epoch-millisecond time into a Chinese relative label, and falls back to a
 * locale-formatted date and time once the moment is a week or more old.
 */
package com.ralrevo.plus.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * 相对时间：一分钟内“刚刚”，一小时内“N分钟前”，一天内“N小时前”，一周内“N天前”，更早显示日期时间
     */
    fun formatTimeAgo(millis: Long): String {
        val diff = System.currentTimeMillis() - millis
        return when {
            diff < 60_000L -> "刚刚"
            diff < 3_600_000L -> "${diff / 60_000L}分钟前"
            diff < 86_400_000L -> "${diff / 3_600_000L}小时前"
            // Each branch uses integer division, so 5,400,000 ms (90 minutes) gives 1小时前. A time
            // in the future makes diff negative and lands in 刚刚.
            diff < 7 * 86_400_000L -> "${diff / 86_400_000L}天前"
            else -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
        }
    }
}
