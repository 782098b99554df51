// Stand-in for the host platform's provider of referenced data (kd.bos): fills the base data the bills refer to.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

	void fillReferenceData(Object[] dataEntitys, IDataEntityType type);
}
