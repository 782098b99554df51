/*
 * Report plugin for the purchase order query. It narrows the pm_purorderbill blocks with filters
 * built from the report parameters. It adds the id, entry and org columns that the payable join
 * needs, runs that join, and then removes the helper columns. It also keeps settlement currencies
 * apart when grouping and sorts by bill number then entry sequence. Finally it sets hyperlink and
 * zero display on columns and hides the line type column unless the total quantity option is on.
 */
package kd.scmc.pm.report.purorderquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.pm.report.helper.PurOrderRptHelper;
import kd.scmc.pm.report.helper.transform.OrderByTransform;

public class PurOrderBillRptHandle implements IReportDataHandle {

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		// Filters come from the report parameters and are added to each block whose source entity
		// is pm_purorderbill, ignoring case.
		Map<String, Object> params = ctx.getParams();
		List<QFilter> filters = PurOrderRptHelper.getFilters(params);
		for (SrcBlockConf srcBlockConf : blockCollector) {
			String srcEntity = srcBlockConf.getSrcEntity();
			if ("pm_purorderbill".equalsIgnoreCase(srcEntity)) {
				QFilter dataFs = srcBlockConf.getDataFs();
				// A block without a filter gets the always-true "1=1" condition, so the parameter
				// filters have a QFilter to join onto.
				if (dataFs == null) {
					dataFs = QFilter.of("1=1");
				}
				for (QFilter filter : filters) {
					dataFs.and(filter);
				}
				srcBlockConf.setDataFs(dataFs);
			}
		}
	}

	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// These columns are added to the big table so JoinFinApBillFunction can read the order,
		// entry, org and supplier ids and keep the currency.
		repoColFilter.add("id");
		repoColFilter.add("billentryid");
		repoColFilter.add("entrysettleorg");
		repoColFilter.add("invoicesupplier");
		repoColFilter.add("settlecurrency");
	}

	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// Order matters: the join transform must run before the removal, since it reads
		// billentryid, entrysettleorg and invoicesupplier.
		transCollector.add(new JoinFinApBillTransform(ctx));
		transCollector.add(new IDataXTransform() {
			@Override
			public DataSetX doTransform(DataSetX srcData) {
				return srcData.removeFields(new String[]{"billentryid", "entrysettleorg", "invoicesupplier"});
			}
		});
	}

	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		String srcEntity = blockConf.getSrcEntity();
		if ("pm_purorderbill".equals(srcEntity)) {
			Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
			// putIfAbsent keeps any mapping the block already has and only adds the missing source
			// paths.
			repoColFullSrcColMap.putIfAbsent("rowclosestatus", "billentry.rowclosestatus");
			repoColFullSrcColMap.putIfAbsent("rowterminatestatus", "billentry.rowterminatestatus");
			repoColFullSrcColMap.putIfAbsent("materialtype", "billentry.material.masterid.materialtype");
			repoColFullSrcColMap.putIfAbsent("rowseq", "billentry.seq");
			repoColFullSrcColMap.putIfAbsent("id", "id");
			repoColFullSrcColMap.putIfAbsent("billentryid", "billentry.id");
		}
	}

	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		Collection<String> keyCols = ctx.getGroupPlan().getKeyCols();
		// With settlecurrency as a group key, rows in different settlement currencies are grouped
		// separately, so their amounts are not added together.
		if (!keyCols.contains("settlecurrency")) {
			keyCols.add("settlecurrency");
		}
	}

	@Override
	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		List<String> orderByFieldList = new ArrayList<>();
		// The produced strings are "billno desc" and "rowseq asc": newest bill numbers first, then
		// entry lines in sequence.
		orderByFieldList.add(getOrderByField("billno", "desc"));
		orderByFieldList.add(getOrderByField("rowseq", "asc"));
		Set<String> sumKeyCols = ctx.getSumKeyCols();
		transCollector.add(new OrderByTransform(orderByFieldList, sumKeyCols));
	}

	/**
	 * 创建排序信息
	 */
	private String getOrderByField(String orderByField, String ascOrDesc) {
		// A null field or direction returns the field name alone, which may itself be null.
		if (orderByField == null || ascOrDesc == null) {
			return orderByField;
		}
		return orderByField + " " + ascOrDesc;
	}

	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		ReportColumn reportCol = null;
		for (AbstractReportColumn col : cols) {
			if (col instanceof ReportColumn) {
				reportCol = (ReportColumn) col;
				String fieldKey = reportCol.getFieldKey();
				if ("billno".equals(fieldKey)) {
					reportCol.setHyperlink(true);
				}
				if ("summarytype".equals(fieldKey)) {
					reportCol.setZeroShow(true);
				}
			}
		}
		// 为true的时候有分录行类型分组字段，否则删除掉分录行类型列
		for (int i = cols.size() - 1; i >= 0; i--) {
			// Walks backwards so that removing an entry does not shift the index of columns still
			// to be checked.
			if (cols.get(i) instanceof ReportColumn
					&& "linetype".equals(((ReportColumn) cols.get(i)).getFieldKey()) && !isSumAgain(ctx)) {
				cols.remove(i);
			}
		}
		return cols;
	}

	/**
	 * 二次汇总过滤条件为true
	 */
	private boolean isSumAgain(ReportDataCtx ctx) {
		// Null params count as false; only a Boolean TRUE under showtotalqty counts, so a string
		// value such as "true" does not.
		Map<String, Object> param = ctx.getParams() != null ? ctx.getParams() : new HashMap<String, Object>();
		return Boolean.TRUE.equals(param.get("showtotalqty"));
	}
}
