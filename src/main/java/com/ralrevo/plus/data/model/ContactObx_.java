/*
 * Describes the ContactObx entity to the ObjectBox store: a singleton instance carries the entity
 * id and names, each stored field gets one Property, and the getters at the bottom return these
 * static values together with the cursor factory and id getter. Each Property pairs an ordinal,
 * which must equal its index in __ALL_PROPERTIES, with a property id that names the field in the
 * stored model. The two numbers need not match: phoneLabels has ordinal 3 and id 24.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class ContactObx_ implements EntityInfo<ContactObx> {

public static final String __DB_NAME = "ContactObx";
public static final int __ENTITY_ID = 2;
public static final String __ENTITY_NAME = "ContactObx";
public static final Class<ContactObx> __ENTITY_CLASS = ContactObx.class;
/**
 * Must stay above the Property fields because each one passes __INSTANCE to its constructor.
 * Static fields initialize in textual order, so moving this line below them would hand them null.
 */
public static final ContactObx_ __INSTANCE = new ContactObx_();

// Leave initializers unformatted for better readability

public static final Property<ContactObx> id = new Property<ContactObx>(__INSTANCE, 0, 1, long.class, "id", true, "id");
/**
 * The second argument is the ordinal and the third the property id. Here they differ by one
 * because id holds ordinal 0 and property id 1.
 */
public static final Property<ContactObx> name = new Property<ContactObx>(__INSTANCE, 1, 2, String.class, "name");
public static final Property<ContactObx> phone = new Property<ContactObx>(__INSTANCE, 2, 3, String.class, "phone");
/**
 * From here ordinal and id stop differing by one: phoneLabels sits at index 3 but carries id 24,
 * and systemContactId below has ordinal 4 and id 4. Code that writes fields must use a Property's
 * id field, not its ordinal.
 */
public static final Property<ContactObx> phoneLabels = new Property<ContactObx>(__INSTANCE, 3, 24, String.class, "phoneLabels");
public static final Property<ContactObx> systemContactId = new Property<ContactObx>(__INSTANCE, 4, 4, String.class, "systemContactId");
public static final Property<ContactObx> email = new Property<ContactObx>(__INSTANCE, 5, 5, String.class, "email");
public static final Property<ContactObx> company = new Property<ContactObx>(__INSTANCE, 6, 6, String.class, "company");
public static final Property<ContactObx> position = new Property<ContactObx>(__INSTANCE, 7, 7, String.class, "position");
public static final Property<ContactObx> address = new Property<ContactObx>(__INSTANCE, 8, 8, String.class, "address");
public static final Property<ContactObx> birthday = new Property<ContactObx>(__INSTANCE, 9, 9, String.class, "birthday");
/**
 * This field and birthdayIsLunar carry ids 22 and 23 at ordinals 10 and 11. The following ids
 * therefore fall two below their ordinals: birthdayReminderTime, at ordinal 12, has id 10.
 */
public static final Property<ContactObx> birthdayReminderEnabled = new Property<ContactObx>(__INSTANCE, 10, 22, boolean.class, "birthdayReminderEnabled");
public static final Property<ContactObx> birthdayIsLunar = new Property<ContactObx>(__INSTANCE, 11, 23, boolean.class, "birthdayIsLunar");
public static final Property<ContactObx> birthdayReminderTime = new Property<ContactObx>(__INSTANCE, 12, 10, String.class, "birthdayReminderTime");
public static final Property<ContactObx> birthdayAdvanceDays = new Property<ContactObx>(__INSTANCE, 13, 11, int.class, "birthdayAdvanceDays");
/**
 * Long.class rather than long.class records categoryId as a boxed, nullable number.
 * latestFollowUpDate is declared the same way, while the other timestamps are primitive long.
 */
public static final Property<ContactObx> categoryId = new Property<ContactObx>(__INSTANCE, 14, 12, Long.class, "categoryId");
public static final Property<ContactObx> avatarPath = new Property<ContactObx>(__INSTANCE, 15, 13, String.class, "avatarPath");
public static final Property<ContactObx> remark = new Property<ContactObx>(__INSTANCE, 16, 14, String.class, "remark");
public static final Property<ContactObx> createdAt = new Property<ContactObx>(__INSTANCE, 17, 15, long.class, "createdAt");
public static final Property<ContactObx> updatedAt = new Property<ContactObx>(__INSTANCE, 18, 16, long.class, "updatedAt");
public static final Property<ContactObx> lastCallDate = new Property<ContactObx>(__INSTANCE, 19, 17, long.class, "lastCallDate");
public static final Property<ContactObx> lastFollowDate = new Property<ContactObx>(__INSTANCE, 20, 18, long.class, "lastFollowDate");
public static final Property<ContactObx> latestFollowUp = new Property<ContactObx>(__INSTANCE, 21, 19, String.class, "latestFollowUp");
public static final Property<ContactObx> latestFollowUpDate = new Property<ContactObx>(__INSTANCE, 22, 20, Long.class, "latestFollowUpDate");
public static final Property<ContactObx> isFavorite = new Property<ContactObx>(__INSTANCE, 23, 21, boolean.class, "isFavorite");

/**
 * Holds 24 entries, and their order must match the ordinals 0 to 23 given above.
 */
@SuppressWarnings("unchecked")
public static final Property<ContactObx>[] __ALL_PROPERTIES = new Property[]{
    id,
    name,
    phone,
    phoneLabels,
    systemContactId,
    email,
    company,
    position,
    address,
    birthday,
    birthdayReminderEnabled,
    birthdayIsLunar,
    birthdayReminderTime,
    birthdayAdvanceDays,
    categoryId,
    avatarPath,
    remark,
    createdAt,
    updatedAt,
    lastCallDate,
    lastFollowDate,
    latestFollowUp,
    latestFollowUpDate,
    isFavorite
};

public static final Property<ContactObx> __ID_PROPERTY = id;

public static final CursorFactory<ContactObx> __CURSOR_FACTORY = new ContactObxCursor.Factory();

static final ContactObxIdGetter __ID_GETTER = new ContactObxIdGetter();

/**
 * Reads the key straight from the entity through getId; getIdGetter returns the single shared
 * instance.
 */
static final class ContactObxIdGetter implements IdGetter<ContactObx> {
    @Override
    public long getId(ContactObx object) {
        return object.getId();
    }
}

@Override
public Property<ContactObx> getIdProperty() {
    return __ID_PROPERTY;
}

@Override
public Property<ContactObx>[] getAllProperties() {
    return __ALL_PROPERTIES;
}

@Override
public IdGetter<ContactObx> getIdGetter() {
    return __ID_GETTER;
}

@Override
public CursorFactory<ContactObx> getCursorFactory() {
    return __CURSOR_FACTORY;
}

/**
 * Returns a literal rather than __DB_NAME, so the two must change together. The same holds for
 * getEntityId and __ENTITY_ID (2), and for getEntityName and __ENTITY_NAME.
 */
@Override
public String getDbName() {
    return "ContactObx";
}

@Override
public Class<ContactObx> getEntityClass() {
    return ContactObx.class;
}

@Override
public int getEntityId() {
    return 2;
}

@Override
public String getEntityName() {
    return "ContactObx";
}

}
