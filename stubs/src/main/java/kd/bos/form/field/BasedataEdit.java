// Stand-in for the host platform's reference field editor (kd.bos): its lookup (F7) raises before- and after-select
// events on its listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
	private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

	public BasedataEdit(String key, IFormView view) {
		super(key, view);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}

	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		afterF7SelectListeners.add(listener);
	}

	/**
	 * Opens the lookup, as a click on the field does (on an entry's field, on its current row): the view shows the
	 * lookup list unless a listener cancels.
	 */
	public void click() {
		kd.bos.mvc.form.FormView view = (kd.bos.mvc.form.FormView) getView();
		kd.bos.list.ListShowParameter lookup = view.beforeF7Select(getKey(), view.clickedRow(getKey()));
		if (lookup != null) {
			getView().showForm(lookup);
		}
	}

	public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
		return beforeF7SelectListeners;
	}

	public List<AfterF7SelectListener> getAfterF7SelectListeners() {
		return afterF7SelectListeners;
	}
}
