// Stand-in for the host platform's toolbar (kd.bos): item click listeners hear its items' clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public Toolbar(String key, IFormView view) {
		super(key, view);
	}

	/** Adds the listener, once. */
	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}
}
