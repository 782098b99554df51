// Stand-in for the host platform's set of extended data entities (kd.bos): the bills a conversion makes, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class ExtendedDataEntitySet {

	private final List<ExtendedDataEntity> entities = new ArrayList<>();

	public void add(ExtendedDataEntity entity) {
		entities.add(entity);
	}

	/** The bills of the entity. */
	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		return entities.stream().filter(entity -> entity.getDataEntity().getDataEntityType().getName().equals(entityKey))
				.toArray(ExtendedDataEntity[]::new);
	}

	/** Takes these bills of the entity in place of those it held. */
	public void Parse(DynamicObject[] bills, IDataEntityType type) {
		entities.removeIf(entity -> entity.getDataEntity().getDataEntityType().getName().equals(type.getName()));
		for (int i = 0; i < bills.length; i++) {
			entities.add(new ExtendedDataEntity(bills[i], i));
		}
	}

	public List<ExtendedDataEntity> getAll() {
		return entities;
	}
}
