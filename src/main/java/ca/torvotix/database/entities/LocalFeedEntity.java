/*
 * ObjectBox entity holding one feed item's local state: the store-assigned id, the item's feedId
 * and the deleted and read flags. Equality, hash and string form cover all four fields, so two
 * records for the same feedId that differ in id or flags are unequal.
 */
package ca.torvotix.database.entities;

import io.objectbox.annotation.Entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@Entity
public final class LocalFeedEntity
{
    private long id;
    private String feedId;
    private boolean isDeleted;
    private boolean isRead;

    public LocalFeedEntity(long id, String feedId, boolean isDeleted, boolean isRead)
    {
        super();

        this.id = id;
        this.feedId = feedId;
        this.isDeleted = isDeleted;
        this.isRead = isRead;
    }

    // Default-arguments constructor: each set mask bit replaces its argument with the default value
    public LocalFeedEntity(long id, String feedId, boolean isDeleted, boolean isRead, int defaultsMask, DefaultConstructorMarker marker)
    {
        // Only bits 1, 4 and 8 are checked, for id, isDeleted and isRead, and feedId is always
        // passed through; mask 12 keeps id and feedId and sets both flags to false.
        this((defaultsMask & 1) != 0 ? 0L : id, feedId,
                (defaultsMask & 4) != 0 ? false : isDeleted,
                (defaultsMask & 8) != 0 ? false : isRead);
    }

    public final long getId()
    {
        return this.id;
    }

    /**
     * The cursor's put calls this to store the id the box assigned.
     */
    public final void setId(long id)
    {
        this.id = id;
    }

    public final void setIsDeleted(boolean isDeleted)
    {
        this.isDeleted = isDeleted;
    }

    public final String getFeedId()
    {
        return this.feedId;
    }

    public final void setIsRead(boolean isRead)
    {
        this.isRead = isRead;
    }

    public final boolean isDeleted()
    {
        return this.isDeleted;
    }

    public final boolean isRead()
    {
        return this.isRead;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this != obj)
        {
            if (obj instanceof LocalFeedEntity)
            {
                LocalFeedEntity other = (LocalFeedEntity) obj;

                if (this.id == other.id && Intrinsics.areEqual(this.feedId, other.feedId)
                        && this.isDeleted == other.isDeleted && this.isRead == other.isRead)
                {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        long id = this.id;

        String feedId = this.feedId;

        // The long id is folded to an int by xoring its halves, then the fields are combined with
        // the multiplier 31. Id 1, a null feedId, deleted and not read gives 1*31+0=31, then
        // 31*31+1=962, then 962*31+0=29822.
        int result = (int) (id ^ id >>> 32) * 31 + (feedId != null?
                feedId.hashCode(): 0);

        result *= 31;
        result += this.isDeleted? 1: 0;
        result *= 31;
        result += this.isRead? 1: 0;
        return result;
    }

    @Override
    public String toString()
    {
        return "LocalFeedEntity(id=" + this.id + ", feedId=" + this.feedId + ", isDeleted=" + this.isDeleted + ", isRead=" + this.isRead + ")";
    }
}
