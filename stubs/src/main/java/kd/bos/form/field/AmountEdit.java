// Stand-in for the host platform's amount field editor (kd.bos); the app registry names it (control.<key>=AmountEdit).
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class AmountEdit extends FieldEdit {

	public AmountEdit(String key, IFormView view) {
		super(key, view);
	}
}
