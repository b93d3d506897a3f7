/*
 * Writes CategoryObx entities into an ObjectBox store in one native collect call per put, then
 * stores the returned id back on the entity. The nested Factory lets CategoryObx_ create this
 * cursor for a transaction.
 */
package com.ralrevo.plus.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Category entity persistence
 */
public final class CategoryObxCursor extends Cursor<CategoryObx> {
  private static final CategoryObx_.CategoryObxIdGetter ID_GETTER = CategoryObx_.__ID_GETTER;

  private static final int __ID_name = CategoryObx_.name.id;
  private static final int __ID_color = CategoryObx_.color.id;
  private static final int __ID_icon = CategoryObx_.icon.id;
  private static final int __ID_sortOrder = CategoryObx_.sortOrder.id;

  public CategoryObxCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, CategoryObx_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(CategoryObx entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(CategoryObx entity) {
    String name = entity.getName();
    // A zero property id tells the collect call to skip the slot, leaving a null string unset.
    int __id1 = name != null ? __ID_name : 0;
    String color = entity.getColor();
    int __id2 = color != null ? __ID_color : 0;
    String icon = entity.getIcon();
    int __id3 = icon != null ? __ID_icon : 0;

    // With only three strings and one int, a single call flagged both FIRST and COMPLETE carries
    // the whole object. The entity's id goes in as the key, and an id of 0 yields a new one.
    long id = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
            __id1, name, __id2, color, __id3, icon, 0, null,
            __ID_sortOrder, entity.getSortOrder(),
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0);
    entity.setId(id);
    return id;
  }

  static final class Factory implements CursorFactory<CategoryObx> {
    @Override
    public Cursor<CategoryObx> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new CategoryObxCursor(tx, cursor, boxStore);
    }
  }
}
