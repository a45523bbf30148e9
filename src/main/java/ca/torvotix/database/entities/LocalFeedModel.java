package ca.torvotix.database.entities;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class LocalFeedModel
{
    /**
     * Returns a builder whose model bytes and registered entity info both describe
     * LocalFeedEntity. The two must change together.
     */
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

        modelBuilder.a(1, 137367732559015232L);

        modelBuilder.b(1, 7066037877213667811L);

        modelBuilder.c(0, 0L);

        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.a("LocalFeedEntity");

        entityBuilder.a(1, 137367732559015232L).b(4, 3723713694960426202L);

        // The property names here match those declared in LocalFeedEntityInfo. The numbers are
        // kept as listed.
        entityBuilder.a("id", 6).a(1, 4336960276676601490L).a(5);

        entityBuilder.a("feedId", 9).a(2, 7906452642980119342L).a(2080).b(1, 7066037877213667811L);

        entityBuilder.a("isDeleted", 1).a(3, 3688801073405173812L).a(4);

        entityBuilder.a("isRead", 1).a(4, 3723713694960426202L).a(4);

        entityBuilder.b();

        return modelBuilder.a();
    }
}
