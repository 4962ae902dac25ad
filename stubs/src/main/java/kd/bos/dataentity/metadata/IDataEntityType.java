// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: the type of an entity or entry (see README).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
