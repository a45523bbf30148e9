/*
 * Keeps read and deleted flags for feed items in an ObjectBox box of LocalFeedEntity, matched on
 * the original item's id. Every lookup goes through findEntity, which takes the first entity with
 * that feedId. The mark methods update that entity or insert a new one, and the query methods
 * return false when none exists.
 */
package ca.torvotix.database;

import android.content.Context;

import ca.torvotix.database.entities.LocalFeedEntity;
import ca.torvotix.database.entities.LocalFeedEntityInfo;
import ca.torvotix.feeds.item.FeedItem;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LocalFeedStore
    extends EntityBoxHolder<LocalFeedEntity>
{
    public LocalFeedStore(Context context)
    {
        super(context);
    }

    /**
     * A null original id is looked up as the empty string, so all items without an id share one
     * record.
     */
    private LocalFeedEntity findEntity(FeedItem feedItem)
    {
        String id = feedItem.getOriginalItem().id();

        if (id == null)
        {
            id = "";
        }

        List<LocalFeedEntity> entities = getBox().query().equal(LocalFeedEntityInfo.feedIdProperty, id).build().find();

        return CollectionsKt.firstOrNull(entities);
    }

    /**
     * Runs one query per item on the calling thread and wraps the finished list in
     * Observable.just. The filtering therefore happens when this is called, not on subscription,
     * and an empty input emits an empty list.
     */
    public final Observable<List<FeedItem>> filterNotDeleted(List<FeedItem> list)
    {
        Collection<FeedItem> destination = new ArrayList<>();

        for (FeedItem element : list)
        {
            if (!isDeleted(element))
            {
                destination.add(element);
            }
        }

        return Observable.just(CollectionsKt.toMutableList(destination));
    }

    @Override
    protected Class<LocalFeedEntity> getClassToken()
    {
        return LocalFeedEntity.class;
    }

    public final void markDeleted(FeedItem item)
    {
        LocalFeedEntity foundEntity = findEntity(item);

        if (foundEntity != null)
        {
            foundEntity.setIsDeleted(true);

            getBox().put(foundEntity);
        }
        else
        {
            String feedId = item.getOriginalItem().id() != null? item.getOriginalItem().id(): "";

            // Id 0 lets the store assign a new id, which the cursor's put writes back; a record
            // created here is both deleted and read.
            LocalFeedEntity newEntity = new LocalFeedEntity(0L, feedId, true, true);

            getBox().put(newEntity);
        }
    }

    public final void markRead(FeedItem item)
    {
        LocalFeedEntity foundEntity = findEntity(item);

        if (foundEntity != null)
        {
            foundEntity.setIsRead(true);

            getBox().put(foundEntity);
        }
        else
        {
            String feedId = item.getOriginalItem().id() != null? item.getOriginalItem().id(): "";

            // A record created by markRead is read but not deleted.
            LocalFeedEntity newEntity = new LocalFeedEntity(0L, feedId, false, true);

            getBox().put(newEntity);
        }
    }

    /**
     * Without a record nothing is stored, since an item with no record already reads as unread.
     */
    public final void markUnread(FeedItem item)
    {
        LocalFeedEntity foundEntity = findEntity(item);

        if (foundEntity != null)
        {
            foundEntity.setIsRead(false);

            getBox().put(foundEntity);
        }
    }

    public final boolean isDeleted(FeedItem item)
    {
        LocalFeedEntity foundEntity = findEntity(item);

        return foundEntity != null?
                foundEntity.isDeleted(): false;
    }

    public final boolean isRead(FeedItem item)
    {
        LocalFeedEntity foundEntity = findEntity(item);

        return foundEntity != null? foundEntity.isRead(): false;
    }
}
