package com.ralrevo.plus.data.model

/**
 * 联系人关系实体类
 * 用于管理联系人之间的关系
 */
data class Relationship(
    val id: Int = 0,
    val contactId1: Int = 0,
    val contactId2: Int = 0,
    val relationshipType: String = "", // 关系类型
    val description: String? = null // 关系描述
)
