/*
 * Builds the ObjectBox model bytes describing LocalFeedEntity and returns a BoxStoreBuilder that
 * holds them, with the entity's info already registered.
 */
package ca.torvotix.database.entities;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class LocalFeedModel
{
    public static BoxStoreBuilder buildModel()
    {
        byte[] model = buildModelBytes();

        BoxStoreBuilder builder = new BoxStoreBuilder(model);

        builder.entity(LocalFeedEntityInfo.entityInfo);

        return builder;
    }

    private static byte[] buildModelBytes()
    {
        ModelBuilder modelBuilder = new ModelBuilder();

        // Each id call pairs a small id with a long uid. The last entity, index and property
        // values repeat the ids given below to the entity, to the feedId index and to isRead.
        modelBuilder.lastEntityId(1, 137367732559015232L);

        modelBuilder.lastIndexId(1, 7066037877213667811L);

        modelBuilder.lastRelationId(0, 0L);

        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("LocalFeedEntity");

        entityBuilder.id(1, 137367732559015232L).lastPropertyId(4, 3723713694960426202L);

        entityBuilder.property("id", 6).id(1, 4336960276676601490L).flags(1);

        entityBuilder.property("feedId", 9).id(2, 7906452642980119342L).flags(2080).indexId(1, 7066037877213667811L);

        entityBuilder.property("isDeleted", 1).id(3, 3688801073405173812L).flags(4);

        entityBuilder.property("isRead", 1).id(4, 3723713694960426202L).flags(4);

        entityBuilder.entityDone();

        return modelBuilder.build();
    }
}
