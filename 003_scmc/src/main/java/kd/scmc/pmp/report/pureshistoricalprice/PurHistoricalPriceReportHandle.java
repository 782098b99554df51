/*
 * Narrows a report's purchase-order blocks to the user's filter choices, maps the report's
 * centre-table columns onto purchase order fields, adds a transform that runs after the blocks are
 * unioned, and sets the precision and captions of the shown columns. getFilters turns the report
 * parameter map into a list of QFilter conditions, and modifyBlocks ANDs that list onto each block
 * whose source entity is pm_purorderbill. handleBigtableCols names the centre-table columns the
 * report must carry, and handleBlockDataSelectCols supplies their purchase order source paths.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class PurHistoricalPriceReportHandle implements IReportDataHandle {
	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		// The filter list is built once from the report parameters and the same conditions are
		// chained onto every matching block.
		List<QFilter> filters = getFilters(ctx.getParams());
		for (SrcBlockConf srcBlockConf : blockCollector) {
			String srcEntity = srcBlockConf.getSrcEntity();
			//采购订单
			if ("pm_purorderbill".equalsIgnoreCase(srcEntity)) {
				//过滤条件
				QFilter dataFs = srcBlockConf.getDataFs();
				// A block with no filter gets an always-true condition so the parameter filters
				// have a base to be ANDed onto.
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
		// 中心表主键
		repoColFilter.add("id");
		//中心表字段
		//分录ID
		repoColFilter.add("entryid");
		//含税金额
		repoColFilter.add("amountandtax");
		//原币金额
		repoColFilter.add("curamountandtax");
		//基本单位数量
		repoColFilter.add("baseqty");
		//币别
		repoColFilter.add("currency");
		//单位
		repoColFilter.add("unit");
		//历史价格类型
		repoColFilter.add("curhistoryprice");
	}

	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {

		String srcEntity = blockConf.getSrcEntity();
		//采购订单单据
		if ("pm_purorderbill".equals(srcEntity)) {
			//采购订单 中心字段对应的源表字段
			Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
			//单据映射
			repoColFullSrcColMap.putIfAbsent("id", "id");
			//分录id映射
			repoColFullSrcColMap.putIfAbsent("entryid", "billentry.id");
			//分录序号
			repoColFullSrcColMap.putIfAbsent("rowseq", "billentry.seq");
			//单位
			repoColFullSrcColMap.putIfAbsent("unit", "billentry.unit");
			//币别
			repoColFullSrcColMap.putIfAbsent("currency", "currency");
			//含税金额
			repoColFullSrcColMap.putIfAbsent("amountandtax", "billentry.amountandtax");
			//基本单位数量
			repoColFullSrcColMap.putIfAbsent("baseqty", "billentry.baseqty");
		}
	}

	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// 增加转换器
		transCollector.add(new PurHistPriceTransform());
	}

	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		// 动态更改列的属性，如精度、样式
		List<AbstractReportColumn> showCols = new LinkedList<>();
		AbstractReportColumn rate = null;
		for (AbstractReportColumn col : cols) {
			// Every incoming column must be a ReportColumn, or this cast throws
			// ClassCastException.
			ReportColumn column = (ReportColumn) col;
			String fieldKey = column.getFieldKey();
			// Each styled column is the incoming object changed in place, with a fixed scale:
			// exchange rate 10 decimals, tax-inclusive price 2, quantity 4, historical price 2.
			if ("exchangerate".equalsIgnoreCase(fieldKey)) {
				// 汇率
				rate = buildColumnStyle("exchangerate", 10, col);
				showCols.add(rate);
			} else if ("priceandtax".equalsIgnoreCase(fieldKey)) {
				// 含税单价
				rate = buildColumnStyle("priceandtax", 2, col);
				showCols.add(rate);
			} else if ("qty".equalsIgnoreCase(fieldKey)) {
				// 数量
				rate = buildColumnStyle("qty", 4, col);
				showCols.add(rate);
			} else if ("historyprice".equalsIgnoreCase(fieldKey)) {
				// 采购历史价
				rate = buildColumnStyle("historyprice", 2, col);
				showCols.add(rate);
				//物料名称
			} else if ("material_ref_name".equals(fieldKey)) {
				// Replaces the caption with localized text loaded by resource key.
				column.setCaption(new LocaleString(ResManager.loadKDString("物料名称","PurHistoricalPriceReportHandle_0",
						"scmc-pm-report", new Object[0])));
				showCols.add(column);
			} else {
				// 显示分组维度和指标列
				Set<String> showAllCols = new HashSet<>(32);
				showAllCols.addAll(ctx.getShowKeyCols());
				showAllCols.addAll(ctx.getShowQtyCols());
				if (showAllCols.contains(fieldKey)) {
					showCols.add(col);
				}
			}
		}
		return showCols;
	}
	
	/**
	 * Turns off hiding of zero decimals and sets the scale, then returns the same column it was
	 * given.
	 */
	private AbstractReportColumn buildColumnStyle(String key, Integer scale, AbstractReportColumn column) {
		((ReportColumn)column).setNoDisplayScaleZero(false);
		((ReportColumn)column).setScale(scale);
		return column;
	}
	
	/**
	 * Multi-select filters that are null or empty add no condition; otherwise the primary keys of
	 * the selected base data restrict the matching field with "in".
	 */
	public static List<QFilter> getFilters(Map<String, Object> filterInfo) {

		List<QFilter> filters = new ArrayList<>();
		//核算组织
		DynamicObjectCollection orgList = (DynamicObjectCollection) filterInfo.get("orgfield");
		if (null != orgList && orgList.size() > 0) {
			Object[] orgIds = getBaseDataPkIds(orgList);
			filters.add(new QFilter("org", "in", orgIds));
		}

		//开始日期
		java.util.Date startDate = (java.util.Date) filterInfo.get("startdate");
		// Start and end dates must be present: a null date makes getStartOrEndDate throw
		// NullPointerException.
		filters.add(new QFilter("biztime", ">=", getStartOrEndDate(startDate, false)));
		//结束日期
		java.util.Date endDate = (java.util.Date) filterInfo.get("enddate");
		filters.add(new QFilter("biztime", "<=", getStartOrEndDate(endDate, true)));

		// 物料
		DynamicObjectCollection materials = (DynamicObjectCollection) filterInfo.get("materialfield");
		if (materials != null && materials.size() > 0) {
			Object[] materialIdS = getBaseDataPkIds(materials);
			filters.add(new QFilter("billentry.material.masterid", "in", materialIdS));
		} else {
			// With no material chosen, entries are still limited to those whose material master id
			// is not null.
			filters.add(QFilter.isNotNull("billentry.material.masterid"));
		}
		//采购部门
		DynamicObjectCollection bizdepts = (DynamicObjectCollection) filterInfo.get("deptfield");
		if (null != bizdepts && bizdepts.size() > 0) {
			Object[] bizdeptsIds = getBaseDataPkIds(bizdepts);
			filters.add(new QFilter("dept", "in", bizdeptsIds));
		}
		//采购组
		DynamicObjectCollection operatorgroups = (DynamicObjectCollection) filterInfo.get("operatorgroupfield");
		if (null != operatorgroups && operatorgroups.size() > 0) {
			Object[] bizoperatorgroupIds = getBaseDataPkIds(operatorgroups);
			filters.add(new QFilter("operatorgroup", "in", bizoperatorgroupIds));
		}
		//采购员
		DynamicObjectCollection operators = (DynamicObjectCollection) filterInfo.get("operatorfield");
		if (null != operators && operators.size() > 0) {
			Object[] bizoperatorgroupIds = getBaseDataPkIds(operators);
			filters.add(new QFilter("operator", "in", bizoperatorgroupIds));
		}
		//业务类型
		DynamicObjectCollection biztypeColl = (DynamicObjectCollection) filterInfo.get("biztypefield");
		if (biztypeColl != null && biztypeColl.size() > 0) {
			Object[] biztypes = getBaseDataPkIds(biztypeColl);
			filters.add(new QFilter("biztype", "in", biztypes));
		}
		//供应商
		DynamicObjectCollection cusColl = (DynamicObjectCollection) filterInfo.get("supplierfield");
		if (cusColl != null && cusColl.size() > 0) {
			Object[] suppliers = getBaseDataPkIds(cusColl);
			filters.add(new QFilter("supplier", "in", suppliers));
		}

		// The virtual flag must be present, since unboxing null throws NullPointerException; when
		// false, virtual bills are excluded, and when true no condition is added.
		boolean isvirtual = (boolean) filterInfo.get("virtualfield");
		if (!isvirtual) {
			filters.add(new QFilter("isvirtualbill", "=", false));
		}
		return filters;
	}
	
	/**
	 * Moves a date to the start or end of its day in the default time zone, e.g. a time of
	 * 14:30:15 becomes 00:00:00 for a start date or 23:59:59 for an end date.
	 */
	public static Date getStartOrEndDate(Date date, boolean isEnd) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Milliseconds are left as they were, so an end bound keeps the input's milliseconds after
        // 23:59:59.
        if(isEnd) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }
        
        return cal.getTime();
    }

	/**
	 * Returns null for an empty or null collection; callers in this class check the size first and
	 * so always receive an array holding one primary key per row.
	 */
	private static Object[] getBaseDataPkIds(DynamicObjectCollection col) {
		if (null == col || col.size() < 1)
			return null;
		Object[] pkIds = new Object[col.size()];
		for (int i = 0; i < col.size(); i++) {
			DynamicObject baseData = col.get(i);
			pkIds[i] = baseData.getPkValue();
		}
		return pkIds;
	}
}
