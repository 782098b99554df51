// Stand-in for the host platform's control of a form (kd.bos): found by key on its view; click listeners hear its
// clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

	private final String key;
	private final IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	public Control(String key, IFormView view) {
		this.key = key;
		this.view = view;
	}

	public String getKey() {
		return key;
	}

	public IFormView getView() {
		return view;
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}
}
