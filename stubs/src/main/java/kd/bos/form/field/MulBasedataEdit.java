// Stand-in for the host platform's multi-select reference field editor (kd.bos).
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {

	public MulBasedataEdit(String key, IFormView view) {
		super(key, view);
	}
}
