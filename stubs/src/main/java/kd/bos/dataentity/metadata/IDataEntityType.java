// Stand-in for the host platform's data entity type interface (kd.bos): a named type with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	String getName();

	DataEntityPropertyCollection getProperties();
}
