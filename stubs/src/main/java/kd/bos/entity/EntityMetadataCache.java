package kd.bos.entity;

/**
 * Stand-in for the platform's metadata cache.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
