// Stand-in for the host platform's base of data entities (kd.bos): an entity with a primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

	public abstract Object getPkValue();
}
