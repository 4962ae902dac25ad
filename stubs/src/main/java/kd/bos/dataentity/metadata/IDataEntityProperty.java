// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a field of an entity (see README).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();
}
