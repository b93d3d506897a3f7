package com.ralrevo.plus.utils

/**
 * 农历日期数据类
 */
data class LunarDate(
    val year: Int,           // 年
    val month: Int,          // 月
    val day: Int,            // 日
    val isLeap: Boolean,     // 是否闰月
    val weekDay: Int,        // 星期几
    val yearGanZhi: String,  // 干支年，如"甲子"
    val zodiac: String,      // 生肖，如"鼠"
    val lunarMonth: String,  // 农历月，如"正月"
    val lunarDay: String,    // 农历日，如"初一"
    val weekDayText: String  // 星期文本，如"星期一"
)
