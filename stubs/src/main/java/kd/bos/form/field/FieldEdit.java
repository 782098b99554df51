// Stand-in for the host platform's field editor (kd.bos): whether the field must be filled in.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

	private boolean mustInput;

	public FieldEdit(String key, IFormView view) {
		super(key, view);
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
