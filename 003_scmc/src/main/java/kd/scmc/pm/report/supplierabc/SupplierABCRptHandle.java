/*
 * Hooks the supplier ABC report into the report template. Purchase-order data blocks get a date,
 * non-zero amount and optional org filter taken from the report parameters. The tax-inclusive
 * amount column is kept, SupplierABCTransForm runs after grouping, and the final rows are sorted
 * by amount, largest first.
 */
package kd.scmc.pm.report.supplierabc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.pm.utils.DateUtil;

public class SupplierABCRptHandle implements IReportDataHandle {

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		Map<String, Object> params = ctx.getParams();
		QFilter filter = getFilter(params);
		for (SrcBlockConf conf : blockCollector) {
			String srcEntity = conf.getSrcEntity();
			// Only blocks sourced from purchase orders get the filter; the entity name is compared
			// without regard to case.
			if ("pm_purorderbill".equalsIgnoreCase(srcEntity)) {
				conf.getDataFs().and(filter);
			}
		}
	}

	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		 // Adds the amount column to the kept columns, since the ABC split and the final sort both
		 // read it.
		 repoColFilter.add("curamountandtax");
	}

	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
	}

	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new IDataTransform(){

			@Override
			public DataSet doTransform(DataSet srcData) {		
				// Sorting by amount, largest first, puts the biggest suppliers at the top of the
				// result.
				return srcData.orderBy(new String[] {"curamountandtax desc"});
			}});
	}

	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new SupplierABCTransForm(ctx));
	}

	@SuppressWarnings("unchecked")
	private static QFilter getFilter(Map<String, Object> filterInfo) {
		QFilter filter = QFilter.of("1=1");
		Date startDate = (Date) filterInfo.get("startdate");
		// The start date goes through DateUtil with false and the end date with true, giving the
		// two ends of the biztime range, which includes both ends.
		filter.and(new QFilter("biztime", ">=",
				DateUtil.getStartOrEndDate(startDate, false)));
		// 结束日期
		Date endDate = (Date) filterInfo.get("enddate");
		filter.and(new QFilter("biztime", "<=",
				DateUtil.getStartOrEndDate(endDate, true)));
		// Lines whose tax-inclusive amount is zero are dropped before the split.
		filter.and(new QFilter("billentry.curamountandtax", "<>",
				new BigDecimal(0)));
		List<Long> purOrgPk = (List<Long>) filterInfo.get("org");
		// The org condition is added only when the "org" parameter holds at least one id;
		// otherwise all orgs pass.
		if (purOrgPk != null && purOrgPk.size() > 0) {
			filter.and(new QFilter("org", "in", purOrgPk));
		}
		return filter;
	}
	
}
