// Stand-in for the host platform's entry grid (kd.bos): hyperlink click listeners hear the clicks on its cells, and
// it keeps the properties its columns are shown with (such as "fc", the font colour), where a test can read them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
	private final Map<String, Object> columnProperties = new HashMap<>();

	public EntryGrid(String key, IFormView view) {
		super(key, view);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return hyperClickListeners;
	}

	public void setColumnProperty(String column, String property, Object value) {
		columnProperties.put(column + "." + property, value);
	}

	/** A property the column is shown with; null where none was set. */
	public Object getColumnProperty(String column, String property) {
		return columnProperties.get(column + "." + property);
	}

	/** Shows the grid's summary row again; the headless grid draws none, so there is nothing to redraw. */
	public void summary() {
	}
}
