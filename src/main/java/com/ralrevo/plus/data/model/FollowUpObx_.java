/*
 * Describes FollowUpObx (entity id 3) to ObjectBox: a singleton instance, 19 Property fields, an
 * id getter and a cursor factory, exposed through the EntityInfo getters. FollowUpObxCursor reads
 * each field's property id from here when it writes a record, and copies __ID_GETTER into its own
 * ID_GETTER. Ordinals follow the order of __ALL_PROPERTIES, while the property ids that name
 * fields in storage leave that order after reminderInterval.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class FollowUpObx_ implements EntityInfo<FollowUpObx> {

public static final String __DB_NAME = "FollowUpObx";
public static final int __ENTITY_ID = 3;
public static final String __ENTITY_NAME = "FollowUpObx";
public static final Class<FollowUpObx> __ENTITY_CLASS = FollowUpObx.class;
/**
 * Stays above the Property fields, which receive it in their constructors during static
 * initialization in textual order.
 */
public static final FollowUpObx_ __INSTANCE = new FollowUpObx_();

// Leave initializers unformatted for better readability

public static final Property<FollowUpObx> id = new Property<FollowUpObx>(__INSTANCE, 0, 1, long.class, "id", true, "id");
public static final Property<FollowUpObx> contactId = new Property<FollowUpObx>(__INSTANCE, 1, 2, long.class, "contactId");
public static final Property<FollowUpObx> systemContactId = new Property<FollowUpObx>(__INSTANCE, 2, 3, String.class, "systemContactId");
public static final Property<FollowUpObx> content = new Property<FollowUpObx>(__INSTANCE, 3, 4, String.class, "content");
public static final Property<FollowUpObx> followDate = new Property<FollowUpObx>(__INSTANCE, 4, 5, long.class, "followDate");
/**
 * Long.class here and the Integer.class types below mark reminder fields that may be null. The
 * cursor sends a value for them only when it is non-null.
 */
public static final Property<FollowUpObx> reminderDate = new Property<FollowUpObx>(__INSTANCE, 5, 6, Long.class, "reminderDate");
public static final Property<FollowUpObx> isReminded = new Property<FollowUpObx>(__INSTANCE, 6, 7, boolean.class, "isReminded");
public static final Property<FollowUpObx> reminderType = new Property<FollowUpObx>(__INSTANCE, 7, 8, int.class, "reminderType");
public static final Property<FollowUpObx> reminderInterval = new Property<FollowUpObx>(__INSTANCE, 8, 9, Long.class, "reminderInterval");
/**
 * This field has ordinal 9 but property id 19. The following ids take their own order:
 * reminderWeekDay has ordinal 10 and id 10, and reminderYearMonth has ordinal 14 and id 16. Code
 * that writes by id must read .id rather than assume ordinal plus one.
 */
public static final Property<FollowUpObx> reminderIntervalUnit = new Property<FollowUpObx>(__INSTANCE, 9, 19, String.class, "reminderIntervalUnit");
public static final Property<FollowUpObx> reminderWeekDay = new Property<FollowUpObx>(__INSTANCE, 10, 10, Integer.class, "reminderWeekDay");
public static final Property<FollowUpObx> reminderWeekDays = new Property<FollowUpObx>(__INSTANCE, 11, 11, String.class, "reminderWeekDays");
public static final Property<FollowUpObx> reminderMonthDay = new Property<FollowUpObx>(__INSTANCE, 12, 12, Integer.class, "reminderMonthDay");
public static final Property<FollowUpObx> reminderMonthDays = new Property<FollowUpObx>(__INSTANCE, 13, 13, String.class, "reminderMonthDays");
public static final Property<FollowUpObx> reminderYearMonth = new Property<FollowUpObx>(__INSTANCE, 14, 16, Integer.class, "reminderYearMonth");
public static final Property<FollowUpObx> reminderYearDay = new Property<FollowUpObx>(__INSTANCE, 15, 17, Integer.class, "reminderYearDay");
public static final Property<FollowUpObx> reminderYearStartYear = new Property<FollowUpObx>(__INSTANCE, 16, 18, Integer.class, "reminderYearStartYear");
/**
 * reminderTime and isActiveReminder take ids 14 and 15 although they come last in ordinal order.
 */
public static final Property<FollowUpObx> reminderTime = new Property<FollowUpObx>(__INSTANCE, 17, 14, String.class, "reminderTime");
public static final Property<FollowUpObx> isActiveReminder = new Property<FollowUpObx>(__INSTANCE, 18, 15, boolean.class, "isActiveReminder");

/**
 * Nineteen entries whose positions must equal the ordinals 0 to 18 above.
 */
@SuppressWarnings("unchecked")
public static final Property<FollowUpObx>[] __ALL_PROPERTIES = new Property[]{
    id,
    contactId,
    systemContactId,
    content,
    followDate,
    reminderDate,
    isReminded,
    reminderType,
    reminderInterval,
    reminderIntervalUnit,
    reminderWeekDay,
    reminderWeekDays,
    reminderMonthDay,
    reminderMonthDays,
    reminderYearMonth,
    reminderYearDay,
    reminderYearStartYear,
    reminderTime,
    isActiveReminder
};

public static final Property<FollowUpObx> __ID_PROPERTY = id;

public static final CursorFactory<FollowUpObx> __CURSOR_FACTORY = new FollowUpObxCursor.Factory();

static final FollowUpObxIdGetter __ID_GETTER = new FollowUpObxIdGetter();

static final class FollowUpObxIdGetter implements IdGetter<FollowUpObx> {
    @Override
    public long getId(FollowUpObx object) {
        return object.getId();
    }
}

@Override
public Property<FollowUpObx> getIdProperty() {
    return __ID_PROPERTY;
}

@Override
public Property<FollowUpObx>[] getAllProperties() {
    return __ALL_PROPERTIES;
}

@Override
public IdGetter<FollowUpObx> getIdGetter() {
    return __ID_GETTER;
}

@Override
public CursorFactory<FollowUpObx> getCursorFactory() {
    return __CURSOR_FACTORY;
}

/**
 * The literals repeat __DB_NAME, __ENTITY_ID (3) and __ENTITY_NAME, so a rename or id change must
 * touch both places.
 */
@Override
public String getDbName() {
    return "FollowUpObx";
}

@Override
public Class<FollowUpObx> getEntityClass() {
    return FollowUpObx.class;
}

@Override
public int getEntityId() {
    return 3;
}

@Override
public String getEntityName() {
    return "FollowUpObx";
}

}
