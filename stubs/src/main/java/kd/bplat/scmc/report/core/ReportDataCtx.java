// Stands in for the supply-chain report framework's context of one query (kd.bplat.scmc.report): the query's
// parameters (the filter's values with the custom parameters over them), the report configuration, the columns
// shown (keys and quantities), the group plan and the columns the sum rows are made by.
package kd.bplat.scmc.report.core;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

public class ReportDataCtx {

	private final ReportConf reportConf;
	private final Map<String, Object> params;
	private final Set<String> showKeyCols;
	private final Set<String> showQtyCols;
	private Set<String> sumKeyCols;
	private Set<String> sumKeyCols4Count;
	private GroupPlan groupPlan;

	public ReportDataCtx(ReportConf reportConf, Map<String, Object> params, Set<String> showKeyCols,
			Set<String> showQtyCols, Set<String> sumKeyCols) {
		this.reportConf = reportConf;
		this.params = params;
		this.showKeyCols = showKeyCols;
		this.showQtyCols = showQtyCols;
		this.sumKeyCols = sumKeyCols;
		this.sumKeyCols4Count = new LinkedHashSet<>(sumKeyCols);
		this.groupPlan = new GroupPlan(showKeyCols, showQtyCols);
	}

	public ReportConf getReportConf() {
		return reportConf;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public Object getParam(String key) {
		return params.get(key);
	}

	public Set<String> getShowKeyCols() {
		return showKeyCols;
	}

	public Set<String> getShowQtyCols() {
		return showQtyCols;
	}

	public GroupPlan getGroupPlan() {
		return groupPlan;
	}

	public void setGroupPlans(GroupPlan groupPlan) {
		this.groupPlan = groupPlan;
	}

	/** The columns whose distinct values get a sum row each. */
	public Set<String> getSumKeyCols() {
		return sumKeyCols;
	}

	public void setSumKeyCols(Set<String> sumKeyCols) {
		this.sumKeyCols = sumKeyCols;
	}

	/** The columns a sum row shows the values of. */
	public Set<String> getSumKeyCols4Count() {
		return sumKeyCols4Count;
	}

	public void setSumKeyCols4Count(Set<String> sumKeyCols4Count) {
		this.sumKeyCols4Count = sumKeyCols4Count;
	}

	private String reportEntity;

	/** The report form the query is of. */
	public String getReportEntity() {
		return reportEntity;
	}

	public void setReportEntity(String reportEntity) {
		this.reportEntity = reportEntity;
	}
}
