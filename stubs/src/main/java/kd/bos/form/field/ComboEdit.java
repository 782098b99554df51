// Stand-in for the host platform's drop-down field editor (kd.bos): the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {

	private List<ComboItem> comboItems = new ArrayList<>();

	public ComboEdit(String key, IFormView view) {
		super(key, view);
	}

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}
}
