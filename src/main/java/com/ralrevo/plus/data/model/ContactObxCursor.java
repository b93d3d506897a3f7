/*
 * Writes ContactObx entities into an ObjectBox store; the native layer assembles one object across
 * five collect calls, since each call has only a few slots per type. Strings go four at a time
 * through three collect400000 calls. The last string plus some longs and ints go through
 * collect313311, and the remaining longs through collect004000, which closes the object and
 * returns its id. Property ids come from ContactObx_ at class load, and the nested Factory lets
 * the store create this cursor per transaction.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Contact entity persistence
 */
public final class ContactObxCursor extends Cursor<ContactObx> {
  private static final ContactObx_.ContactObxIdGetter ID_GETTER = ContactObx_.__ID_GETTER;

  private static final int __ID_name = ContactObx_.name.id;
  private static final int __ID_phone = ContactObx_.phone.id;
  private static final int __ID_phoneLabels = ContactObx_.phoneLabels.id;
  private static final int __ID_systemContactId = ContactObx_.systemContactId.id;
  private static final int __ID_email = ContactObx_.email.id;
  private static final int __ID_company = ContactObx_.company.id;
  private static final int __ID_position = ContactObx_.position.id;
  private static final int __ID_address = ContactObx_.address.id;
  private static final int __ID_birthday = ContactObx_.birthday.id;
  private static final int __ID_birthdayReminderEnabled = ContactObx_.birthdayReminderEnabled.id;
  private static final int __ID_birthdayIsLunar = ContactObx_.birthdayIsLunar.id;
  private static final int __ID_birthdayReminderTime = ContactObx_.birthdayReminderTime.id;
  private static final int __ID_birthdayAdvanceDays = ContactObx_.birthdayAdvanceDays.id;
  private static final int __ID_categoryId = ContactObx_.categoryId.id;
  private static final int __ID_avatarPath = ContactObx_.avatarPath.id;
  private static final int __ID_remark = ContactObx_.remark.id;
  private static final int __ID_createdAt = ContactObx_.createdAt.id;
  private static final int __ID_updatedAt = ContactObx_.updatedAt.id;
  private static final int __ID_lastCallDate = ContactObx_.lastCallDate.id;
  private static final int __ID_lastFollowDate = ContactObx_.lastFollowDate.id;
  private static final int __ID_latestFollowUp = ContactObx_.latestFollowUp.id;
  private static final int __ID_latestFollowUpDate = ContactObx_.latestFollowUpDate.id;
  private static final int __ID_isFavorite = ContactObx_.isFavorite.id;

  public ContactObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ContactObx_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(ContactObx entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(ContactObx entity) {
    String name = entity.getName();
    // A zero property id makes the collect call skip that slot, so null strings are left unset.
    int __id1 = name != null ? __ID_name : 0;
    String phone = entity.getPhone();
    int __id2 = phone != null ? __ID_phone : 0;
    String phoneLabels = entity.getPhoneLabels();
    int __id3 = phoneLabels != null ? __ID_phoneLabels : 0;
    String systemContactId = entity.getSystemContactId();
    int __id4 = systemContactId != null ? __ID_systemContactId : 0;

    // Key 0 and PUT_FLAG_FIRST start the object; the calls before the last pass key 0 and no
    // COMPLETE flag.
    collect400000(cursor, 0, PUT_FLAG_FIRST,
            __id1, name, __id2, phone, __id3, phoneLabels, __id4, systemContactId);

    String email = entity.getEmail();
    int __id5 = email != null ? __ID_email : 0;
    String company = entity.getCompany();
    int __id6 = company != null ? __ID_company : 0;
    String position = entity.getPosition();
    int __id7 = position != null ? __ID_position : 0;
    String address = entity.getAddress();
    int __id8 = address != null ? __ID_address : 0;

    // Flag 0 marks a middle call that only adds values to the object begun above.
    collect400000(cursor, 0, 0,
            __id5, email, __id6, company, __id7, position, __id8, address);

    String birthday = entity.getBirthday();
    int __id9 = birthday != null ? __ID_birthday : 0;
    String birthdayReminderTime = entity.getBirthdayReminderTime();
    int __id10 = birthdayReminderTime != null ? __ID_birthdayReminderTime : 0;
    String avatarPath = entity.getAvatarPath();
    int __id11 = avatarPath != null ? __ID_avatarPath : 0;
    String remark = entity.getRemark();
    int __id12 = remark != null ? __ID_remark : 0;

    collect400000(cursor, 0, 0,
            __id9, birthday, __id10, birthdayReminderTime, __id11, avatarPath, __id12, remark);

    String latestFollowUp = entity.getLatestFollowUp();
    int __id13 = latestFollowUp != null ? __ID_latestFollowUp : 0;
    Long categoryId = entity.getCategoryId();
    // For a null categoryId the id is 0, and the ternary below yields 0 without unboxing the Long.
    // No NullPointerException is thrown, and the slot is skipped.
    int __id14 = categoryId != null ? __ID_categoryId : 0;

    // The 13th string fills the first slot, while the other three string slots and the byte array
    // slot stay empty. The three long slots take categoryId, createdAt and updatedAt; the three
    // int slots take birthdayAdvanceDays and the two birthday flags as 1 or 0.
    collect313311(cursor, 0, 0,
            __id13, latestFollowUp, 0, null, 0, null, 0, null,
            __id14, __id14 != 0 ? categoryId : 0,
            __ID_createdAt, entity.getCreatedAt(),
            __ID_updatedAt, entity.getUpdatedAt(),
            __ID_birthdayAdvanceDays, entity.getBirthdayAdvanceDays(),
            __ID_birthdayReminderEnabled, entity.getBirthdayReminderEnabled() ? 1 : 0,
            __ID_birthdayIsLunar, entity.getBirthdayIsLunar() ? 1 : 0,
            0, 0, 0, 0);

    Long latestFollowUpDate = entity.getLatestFollowUpDate();
    // Same null handling as categoryId: a null date gives id 0 and value 0.
    int __id15 = latestFollowUpDate != null ? __ID_latestFollowUpDate : 0;
    // The closing call passes the entity's id and PUT_FLAG_COMPLETE and returns the stored id,
    // with 0 meaning a new one is assigned; isFavorite goes into a long slot as 1 or 0.
    long id = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
            __ID_lastCallDate, entity.getLastCallDate(),
            __ID_lastFollowDate, entity.getLastFollowDate(),
            __id15, __id15 != 0 ? latestFollowUpDate : 0,
            __ID_isFavorite, entity.isFavorite() ? 1 : 0);
    // Writing the id back lets a later put of the same object update it instead of inserting
    // another.
    entity.setId(id);
    return id;
  }

  static final class Factory implements CursorFactory<ContactObx> {
    @Override
    public Cursor<ContactObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new ContactObxCursor(tx, cursor, boxStore);
    }
  }
}
