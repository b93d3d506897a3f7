/*
 * Describes the ActivationInfoObx entity to ObjectBox: its names, entity id, id property, full
 * property list and cursor factory, all held in static fields and handed out by the EntityInfo
 * getters. ActivationInfoObxCursor reads the property ids from the Property fields here when it
 * writes objects, and the nested id getter reads an object's id through getId. Static fields
 * initialize in textual order, so __INSTANCE must stay above every Property that passes it, or
 * those properties would receive null.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ActivationInfoObx". Can be used for QueryBuilder and for referencing DB names.
 */
public final class ActivationInfoObx_ implements EntityInfo<ActivationInfoObx> {

  public static final String __DB_NAME = "ActivationInfoObx";

  public static final int __ENTITY_ID = 11;

  public static final String __ENTITY_NAME = "ActivationInfoObx";

  public static final Class<ActivationInfoObx> __ENTITY_CLASS = ActivationInfoObx.class;

  public static final CursorFactory<ActivationInfoObx> __CURSOR_FACTORY = new ActivationInfoObxCursor.Factory();

  static final ActivationInfoObxIdGetter __ID_GETTER = new ActivationInfoObxIdGetter();

  public final static ActivationInfoObx_ __INSTANCE = new ActivationInfoObx_();

  /**
   * The arguments are the owning info, the ordinal (position in __ALL_PROPERTIES), the property id
   * used in cursor writes, the Java type and the name; the true flag plus the db name mark this as
   * the id property.
   */
  public final static Property<ActivationInfoObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public final static Property<ActivationInfoObx> deviceId = new Property<>(__INSTANCE, 1, 2, String.class, "deviceId");

  public final static Property<ActivationInfoObx> activationCode = new Property<>(__INSTANCE, 2, 3, String.class, "activationCode");

  public final static Property<ActivationInfoObx> isActivated = new Property<>(__INSTANCE, 3, 4, boolean.class, "isActivated");

  public final static Property<ActivationInfoObx> activationType = new Property<>(__INSTANCE, 4, 5, int.class, "activationType");

  public final static Property<ActivationInfoObx> expireTime = new Property<>(__INSTANCE, 5, 6, String.class, "expireTime");

  /**
   * Ordinal and property id differ here, 6 against 12, so code that writes values must use .id
   * rather than the ordinal, as the cursor does.
   */
  public final static Property<ActivationInfoObx> expireAtMillis = new Property<>(__INSTANCE, 6, 12, long.class, "expireAtMillis");

  public final static Property<ActivationInfoObx> lastSeenTime = new Property<>(__INSTANCE, 7, 13, long.class, "lastSeenTime");

  public final static Property<ActivationInfoObx> activateTime = new Property<>(__INSTANCE, 8, 7, long.class, "activateTime");

  public final static Property<ActivationInfoObx> firstLaunchTime = new Property<>(__INSTANCE, 9, 8, long.class, "firstLaunchTime");

  public final static Property<ActivationInfoObx> version = new Property<>(__INSTANCE, 10, 9, int.class, "version");

  public final static Property<ActivationInfoObx> createdAt = new Property<>(__INSTANCE, 11, 10, long.class, "createdAt");

  public final static Property<ActivationInfoObx> updatedAt = new Property<>(__INSTANCE, 12, 11, long.class, "updatedAt");

  /**
   * The array order must match each Property's ordinal, running from id at 0 to updatedAt at 12.
   */
  @SuppressWarnings("unchecked")
  public final static Property<ActivationInfoObx>[] __ALL_PROPERTIES = new Property[] {
          id,
          deviceId,
          activationCode,
          isActivated,
          activationType,
          expireTime,
          expireAtMillis,
          lastSeenTime,
          activateTime,
          firstLaunchTime,
          version,
          createdAt,
          updatedAt
  };

  public final static Property<ActivationInfoObx> __ID_PROPERTY = id;

  @Override
  public Class<ActivationInfoObx> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public CursorFactory<ActivationInfoObx> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public Property<ActivationInfoObx>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<ActivationInfoObx> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<ActivationInfoObx> getIdGetter() {
    return __ID_GETTER;
  }

  /**
   * Returns the entity's own getId value; the cursor's getId delegates here.
   */
  static final class ActivationInfoObxIdGetter implements IdGetter<ActivationInfoObx> {
    @Override
    public long getId(ActivationInfoObx object) {
      return object.getId();
    }
  }
}
