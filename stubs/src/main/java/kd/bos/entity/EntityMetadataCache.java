// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: the types of the entities, built from the
// metadata files (see README).
package kd.bos.entity;

import standin.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) Meta.get(entity).type;
    }
}
