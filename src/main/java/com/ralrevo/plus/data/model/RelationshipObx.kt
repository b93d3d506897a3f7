package com.ralrevo.plus.data.model

/**
 * ObjectBox版联系人关系实体类
 */
data class RelationshipObx(
    var id: Long = 0,
    
    var contactId1: Long = 0, // 联系人1的ID
    var contactId2: Long = 0, // 联系人2的ID
    var relationshipType: String = "", // 关系类型
    
    var description: String? = null // 关系描述
)
