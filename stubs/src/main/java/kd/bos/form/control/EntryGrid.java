// Stand-in for the host platform's entry grid (kd.bos): hyperlink click listeners hear the clicks on its cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

	public EntryGrid(String key, IFormView view) {
		super(key, view);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return hyperClickListeners;
	}
}
