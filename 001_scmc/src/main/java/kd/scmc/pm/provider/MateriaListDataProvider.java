package kd.scmc.pm.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 物料列表数据: the data of a bill list whose rows show a material's name, kept on the bill's entry rows
 * ("billentry.materialname") beside the material ("billentry.material"): a row with no name of its own shows the
 * name of its material (of the material's master where it has one).
 */
public class MateriaListDataProvider extends ListDataProvider {

	private final String materialNameField;
	private final String materialField;

	/** The fields, each as "<entry>.<field>". */
	public MateriaListDataProvider(String materialNameField, String materialField) {
		this.materialNameField = materialNameField;
		this.materialField = materialField;
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection bills = super.getData(start, limit);
		String entry = materialNameField.substring(0, materialNameField.indexOf('.'));
		String nameKey = materialNameField.substring(entry.length() + 1);
		String materialKey = materialField.substring(materialField.indexOf('.') + 1);
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
				DynamicObject material = row.getDynamicObject(materialKey);
				if (material != null && StringUtils.isBlank(row.getString(nameKey))) {
					DynamicObject master = material.containsProperty("masterid")
							? material.getDynamicObject("masterid") : null;
					row.set(nameKey, (master == null ? material : master).getString("name"));
				}
			}
		}
		return bills;
	}
}
