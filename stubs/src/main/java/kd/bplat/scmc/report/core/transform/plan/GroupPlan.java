// Stands in for the supply-chain report framework's group plan (kd.bplat.scmc.report): the columns the big table is
// grouped by and the quantities summed in each group.
package kd.bplat.scmc.report.core.transform.plan;

import java.util.ArrayList;
import java.util.Collection;

public class GroupPlan {

	private Collection<String> keyCols;
	private Collection<String> qtyCols;

	public GroupPlan(Collection<String> keyCols, Collection<String> qtyCols) {
		this.keyCols = new ArrayList<>(keyCols);
		this.qtyCols = new ArrayList<>(qtyCols);
	}

	public Collection<String> getKeyCols() {
		return keyCols;
	}

	public void setKeyCols(Collection<String> keyCols) {
		this.keyCols = keyCols;
	}

	public Collection<String> getQtyCols() {
		return qtyCols;
	}

	public void setQtyCols(Collection<String> qtyCols) {
		this.qtyCols = qtyCols;
	}
}
