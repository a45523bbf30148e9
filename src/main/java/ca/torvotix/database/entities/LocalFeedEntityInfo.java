/*
 * Static ObjectBox metadata for LocalFeedEntity: its class, entity id, names, the four properties,
 * the id getter and the cursor factory, all built once in the static block. LocalFeedModel
 * registers entityInfo with the BoxStoreBuilder, LocalFeedStore queries by feedIdProperty, and
 * LocalFeedEntityCursor uses the property ids as column keys.
 */
package ca.torvotix.database.entities;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class LocalFeedEntityInfo
    implements EntityInfo<LocalFeedEntity>
{
    public static final Class<LocalFeedEntity> entityClass;
    public static final CursorFactory<LocalFeedEntity> cursorFactory;
    static final LocalFeedEntityIdGetter idGetter;
    public static final LocalFeedEntityInfo entityInfo;
    public static final Property<LocalFeedEntity> idProperty;
    public static final Property<LocalFeedEntity> feedIdProperty;
    public static final Property<LocalFeedEntity> isDeletedProperty;
    public static final Property<LocalFeedEntity> isReadProperty;
    public static final Property<LocalFeedEntity>[] properties;
    public static final Property<LocalFeedEntity> primaryKeyProperty;

    /**
     * entityInfo must be assigned before the Property objects, since each one takes it as its
     * owning entity.
     */
    static
    {
        entityClass = LocalFeedEntity.class;
        cursorFactory = new LocalFeedEntityCursor.Factory();
        idGetter = new LocalFeedEntityIdGetter();
        entityInfo = new LocalFeedEntityInfo();
        // The second and third arguments are the property's position and its id. Ids 1 to 4 match
        // the property ids declared in LocalFeedModel, and only id is flagged as the id property.
        idProperty = new Property<>(entityInfo, 0, 1, Long.TYPE, "id", true, "id");
        feedIdProperty = new Property<>(entityInfo, 1, 2, String.class, "feedId");
        isDeletedProperty = new Property<>(entityInfo, 2, 3, Boolean.TYPE, "isDeleted");
        isReadProperty = new Property<>(entityInfo, 3, 4, Boolean.TYPE, "isRead");
        @SuppressWarnings("unchecked")
        Property<LocalFeedEntity>[] allProperties = new Property[]{idProperty, feedIdProperty, isDeletedProperty, isReadProperty};
        properties = allProperties;
        primaryKeyProperty = idProperty;
    }

    @Override
    public int getEntityId()
    {
        // Matches the entity id 1 declared in LocalFeedModel.
        return 1;
    }

    @Override
    public Class<LocalFeedEntity> getEntityClass()
    {
        return LocalFeedEntityInfo.entityClass;
    }

    @Override
    public String getEntityName()
    {
        return "LocalFeedEntity";
    }

    @Override
    public String getDbName()
    {
        return "LocalFeedEntity";
    }

    @Override
    public Property<LocalFeedEntity> getIdProperty()
    {
        return LocalFeedEntityInfo.primaryKeyProperty;
    }

    @Override
    public Property<LocalFeedEntity>[] getAllProperties()
    {
        return LocalFeedEntityInfo.properties;
    }

    @Override
    public IdGetter<LocalFeedEntity> getIdGetter()
    {
        return LocalFeedEntityInfo.idGetter;
    }

    @Override
    public CursorFactory<LocalFeedEntity> getCursorFactory()
    {
        return LocalFeedEntityInfo.cursorFactory;
    }

    static final class LocalFeedEntityIdGetter implements IdGetter<LocalFeedEntity>
    {
        @Override
        public long getId(LocalFeedEntity entity)
        {
            return entity.getId();
        }
    }
}
