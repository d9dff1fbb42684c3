/*
 * Host stand-in: the entity types, read from src/main/resources/metadata/<id>.json.
 */
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.entityType(entity);
    }
}
