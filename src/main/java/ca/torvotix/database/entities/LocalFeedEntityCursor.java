/*
 * ObjectBox cursor that writes LocalFeedEntity objects into the store, using the property ids from
 * LocalFeedEntityInfo as column keys. The nested Factory is what LocalFeedEntityInfo hands to
 * ObjectBox to create it for a transaction.
 */
package ca.torvotix.database.entities;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class LocalFeedEntityCursor
    extends Cursor<LocalFeedEntity>
{
    private static final LocalFeedEntityInfo.LocalFeedEntityIdGetter idGetter =
            LocalFeedEntityInfo.idGetter;
    private static final int feedIdColumn =
            LocalFeedEntityInfo.feedIdProperty.id;
    private static final int isDeletedColumn =
            LocalFeedEntityInfo.isDeletedProperty.id;
    private static final int isReadColumn =
            LocalFeedEntityInfo.isReadProperty.id;

    public LocalFeedEntityCursor(Transaction transaction, long cursorHandle, BoxStore boxStore)
    {
        super(transaction, cursorHandle, LocalFeedEntityInfo.entityInfo, boxStore);
    }

    @Override
    public final long put(LocalFeedEntity entity)
    {
        String feedId = entity.getFeedId();
        // A null feedId is passed with key 0 in place of the feedId column id, the same key the
        // unused string slots carry.
        int feedIdKey = feedId != null ? feedIdColumn : 0;

        // The two booleans go in as 1 or 0 longs next to their column ids; every other slot is
        // zero or null.
        long id = collect313311(cursor, entity.getId(), 3, feedIdKey, feedId, 0,
                null, 0, null, 0, null,
                isDeletedColumn, entity.isDeleted() ? 1L : 0L, isReadColumn,
                entity.isRead() ? 1L : 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0,
                0.0D);

        // Writing the returned id back means an entity put with id 0 keeps the id the store gave
        // it, so a later put updates the same record.
        entity.setId(id);

        return id;
    }

    @Override
    protected final long getId(LocalFeedEntity entity)
    {
        return idGetter.getId(entity);
    }

    static final class Factory
        implements CursorFactory<LocalFeedEntity>
    {
        @Override
        public Cursor<LocalFeedEntity> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore)
        {
            return new LocalFeedEntityCursor(tx, cursorHandle, boxStore);
        }
    }
}
