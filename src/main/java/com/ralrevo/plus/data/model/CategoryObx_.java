/*
 * Gives ObjectBox the metadata for CategoryObx: names, entity id 1, the five properties, the id
 * property, the cursor factory and the id getter, each returned by the matching EntityInfo method.
 * CategoryObxCursor reads the property ids from the Property fields when it writes. Because static
 * fields initialize top to bottom, __INSTANCE must be declared before the Property fields that
 * pass it, or they would get null.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "CategoryObx". Can be used for QueryBuilder and for referencing DB names.
 */
public final class CategoryObx_ implements EntityInfo<CategoryObx> {

  public static final String __DB_NAME = "CategoryObx";

  public static final String __ENTITY_NAME = "CategoryObx";

  public static final Class<CategoryObx> __ENTITY_CLASS = CategoryObx.class;

  public static final int __ENTITY_ID = 1;

  public static final CursorFactory<CategoryObx> __CURSOR_FACTORY = new CategoryObxCursor.Factory();

  static final CategoryObxIdGetter __ID_GETTER = new CategoryObxIdGetter();

  public static final CategoryObx_ __INSTANCE = new CategoryObx_();

  /**
   * Ordinal and property id follow each other here (0 to 1, through 4 to 5); the trailing true and
   * "id" mark the id property.
   */
  public static final Property<CategoryObx> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
  public static final Property<CategoryObx> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");
  public static final Property<CategoryObx> color = new Property<>(__INSTANCE, 2, 3, String.class, "color");
  public static final Property<CategoryObx> icon = new Property<>(__INSTANCE, 3, 4, String.class, "icon");
  public static final Property<CategoryObx> sortOrder = new Property<>(__INSTANCE, 4, 5, int.class, "sortOrder");

  /**
   * The array order must match the ordinal given to each Property.
   */
  @SuppressWarnings("unchecked")
  public static final Property<CategoryObx>[] __ALL_PROPERTIES =
          new Property[] {id, name, color, icon, sortOrder};

  public static final Property<CategoryObx> __ID_PROPERTY = id;

  @Override
  public Property<CategoryObx>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<CategoryObx> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public Class<CategoryObx> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public CursorFactory<CategoryObx> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public IdGetter<CategoryObx> getIdGetter() {
    return __ID_GETTER;
  }

  /**
   * Reads the id straight from the entity for the cursor's getId.
   */
  static final class CategoryObxIdGetter implements IdGetter<CategoryObx> {
    @Override
    public long getId(CategoryObx object) {
      return object.getId();
    }
  }
}
