// Stand-in for the host platform's data entity property interface (kd.bos): a named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

	String getName();
}
