/*
 * Writes ActivationInfoObx entities into an ObjectBox store. The native layer builds each object
 * from a sequence of collect calls, and put feeds it every property in two of them before reading
 * back the assigned id. Property ids are cached from ActivationInfoObx_ at class load. The nested
 * Factory is what ActivationInfoObx_ hands to the store so it can create this cursor for a
 * transaction.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Activation Info entity persistence
 */
public final class ActivationInfoObxCursor extends Cursor<ActivationInfoObx> {
  private static final ActivationInfoObx_.ActivationInfoObxIdGetter ID_GETTER = ActivationInfoObx_.__ID_GETTER;

  private static final int __ID_deviceId = ActivationInfoObx_.deviceId.id;
  private static final int __ID_activationCode = ActivationInfoObx_.activationCode.id;
  private static final int __ID_isActivated = ActivationInfoObx_.isActivated.id;
  private static final int __ID_activationType = ActivationInfoObx_.activationType.id;
  private static final int __ID_expireTime = ActivationInfoObx_.expireTime.id;
  private static final int __ID_expireAtMillis = ActivationInfoObx_.expireAtMillis.id;
  private static final int __ID_lastSeenTime = ActivationInfoObx_.lastSeenTime.id;
  private static final int __ID_activateTime = ActivationInfoObx_.activateTime.id;
  private static final int __ID_firstLaunchTime = ActivationInfoObx_.firstLaunchTime.id;
  private static final int __ID_version = ActivationInfoObx_.version.id;
  private static final int __ID_createdAt = ActivationInfoObx_.createdAt.id;
  private static final int __ID_updatedAt = ActivationInfoObx_.updatedAt.id;

  public ActivationInfoObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ActivationInfoObx_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(ActivationInfoObx entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(ActivationInfoObx entity) {
    String deviceId = entity.getDeviceId();
    // A zero property id makes the collect call skip that slot, so a null string is left unset
    // rather than written.
    int __id1 = deviceId != null ? __ID_deviceId : 0;
    String activationCode = entity.getActivationCode();
    int __id2 = activationCode != null ? __ID_activationCode : 0;
    String expireTime = entity.getExpireTime();
    int __id3 = expireTime != null ? __ID_expireTime : 0;

    // The first call opens the object with PUT_FLAG_FIRST and key 0. Its slots hold three strings,
    // no byte array, three longs and three ints, with isActivated stored as 1 or 0; the float and
    // double slots are unused.
    collect313311(cursor, 0, PUT_FLAG_FIRST,
            __id1, deviceId, __id2, activationCode, __id3, expireTime, 0, null,
            __ID_expireAtMillis, entity.getExpireAtMillis(),
            __ID_lastSeenTime, entity.getLastSeenTime(),
            __ID_activateTime, entity.getActivateTime(),
            __ID_activationType, entity.getActivationType(),
            __ID_version, entity.getVersion(),
            __ID_isActivated, entity.isActivated() ? 1 : 0,
            0, 0, 0, 0);

    // Only this closing call carries the entity's id and PUT_FLAG_COMPLETE, so it alone returns
    // the stored id; an id of 0 makes the store assign a new one.
    long id = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
            __ID_firstLaunchTime, entity.getFirstLaunchTime(),
            __ID_createdAt, entity.getCreatedAt(),
            __ID_updatedAt, entity.getUpdatedAt(),
            0, 0);
    entity.setId(id);
    return id;
  }

  static final class Factory implements CursorFactory<ActivationInfoObx> {
    @Override
    public Cursor<ActivationInfoObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new ActivationInfoObxCursor(tx, cursor, boxStore);
    }
  }
}
