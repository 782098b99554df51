/*
 * Drives the filter form of a purchase historical price report. It fills in a default purchase
 * organisation and date range, and chains the pickers: supplier, material, operator group and
 * department need an organisation, operator needs operator groups, and business type needs a price
 * source document. Dependent fields are cleared when their parent changes. Before a query it
 * requires an organisation, a date, a range accepted by PurHistoricalPriceRptHelper.getTimeRange
 * and a price source. After rows are fetched, it rounds each non-zero discount rate to the price
 * precision of the row's settlement currency.
 */
package kd.scmc.pmp.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.business.helper.AppParameterHelper;
import kd.scmc.pmp.business.helper.OperGrpHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pmp.report.helper.PurHistoricalPriceRptHelper;

/**
 * Implementing BeforeF7SelectListener lets one beforeF7Select handle every picker registered in
 * registerListener, switching on the field key.
 */
public class PurHistoricalPriceRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// None of these lookups is null-checked, so all seven controls must exist on the form or
		// registration throws NullPointerException.
		BasedataEdit org = (BasedataEdit) this.getView().getControl("orgfield");
		org.addBeforeF7SelectListener(this);
		BasedataEdit customer = (BasedataEdit) this.getView().getControl("supplierfield");
		customer.addBeforeF7SelectListener(this);
		BasedataEdit material = (BasedataEdit) this.getView().getControl("materialfield");
		material.addBeforeF7SelectListener(this);
		BasedataEdit bizoperator = (BasedataEdit) this.getView().getControl("operatorfield");
		bizoperator.addBeforeF7SelectListener(this);
		BasedataEdit bizoperatorgroup = (BasedataEdit) this.getView().getControl("operatorgroupfield");
		bizoperatorgroup.addBeforeF7SelectListener(this);
		BasedataEdit bizdept = (BasedataEdit) this.getView().getControl("deptfield");
		bizdept.addBeforeF7SelectListener(this);
		// 业务类型
		BasedataEdit biztype = (BasedataEdit) this.getView().getControl("biztypefield");
		biztype.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The organisation is defaulted only when empty. It becomes the login organisation if that
		// is permitted for pur_historicalpricerpt with view type "02", else the first permitted
		// one; with none permitted it stays empty.
		if (getModel().getValue("orgfield") == null) {
			List<Long> orgList = OrgHelper.getHasPermissionOrg("pur_historicalpricerpt", "02");
			if (orgList != null && orgList.size() > 0) {
				long orgId = RequestContext.get().getOrgId();
				if (orgList.contains(orgId)) {
					getModel().setValue("orgfield", orgId);
				} else {
					getModel().setValue("orgfield", orgList.get(0));
				}
			}
		}
		Object startdate = getModel().getValue("startdate");
		Object enddate = getModel().getValue("enddate");
		// If either date is missing, both are reset, so a single date the user already set is
		// overwritten.
		if (startdate == null || enddate == null) {

			Calendar startMonth = Calendar.getInstance();
			// Calendar field 2 is MONTH, so the start moves back one month, and add clamps the
			// day: from the 31st it lands on the last day of a shorter previous month. Field 5 is
			// DAY_OF_MONTH, which is then set to its own current value.
			startMonth.add(2, -1);
			startMonth.set(5, startMonth.get(5));
			getModel().setValue("startdate", startMonth.getTime());
			getModel().setValue("enddate", TimeServiceHelper.today());

		}
		// The operator field is enabled only while at least one operator group is chosen, as in
		// changeOperatorGroup, so the state is restored each time data is bound.
		DynamicObjectCollection operateGroup = (DynamicObjectCollection) getModel().getValue("operatorgroupfield");
		if (operateGroup != null && operateGroup.size() != 0) {
			getView().setEnable(Boolean.TRUE, new String[] { "operatorfield" });
		} else {
			getView().setEnable(Boolean.FALSE, new String[] { "operatorfield" });
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		// orgfield holds a single organisation. The supplier, material, operator group and
		// department branches cancel the picker when it is empty.
		DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield");
		switch (key) {
		case "orgfield":
			// 权限控制
			List<Long> orgList = OrgHelper.getHasPermissionOrg("pur_historicalpricerpt",
					OrgViewTypeEnum.IS_PURCHASE.getViewType());
			// Only organisations permitted for pur_historicalpricerpt under the purchase view can
			// be picked; setFilter replaces any earlier filter.
			formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
			break;
		case "supplierfield":
			if (org == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0",
								"scmc-pm-report", new Object[0]));
				e.setCancel(true);
				return;
			}
			// The bd_supplier base-data filter for the chosen organisation is joined to a 1=1 base
			// with and(), and supplierFilter is then set as the list filter, replacing any earlier
			// one.
			QFilter supplierFilter = QFilter.of("1=1", new Object[0]);
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
			supplierFilter.and(filter);
			formShowParameter.getListFilterParameter().setFilter(supplierFilter);
			formShowParameter.setShowApproved(false);
			break;
		case "materialfield":
			if (org == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0",
								"scmc-pm-report", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Unlike the supplier branch, this appends the material filter to the existing filters
			// and also passes the organisation id as the custom parameter useOrg, in string form.
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",
					Long.valueOf(org.getPkValue().toString()));
			formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			formShowParameter.setCustomParam("useOrg", org.getPkValue().toString());
			formShowParameter.setShowApproved(false);
			break;
		case "operatorgroupfield":
			if (org == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0",
								"scmc-pm-report", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Operator groups are limited in one of two ways, chosen by the pm application
			// parameter foperatorgroupisolate for the chosen organisation.
			long userId = UserServiceHelper.getCurrentUserId();
			List<Long> orgGrpList = PurHistoricalPriceRptHelper
					.getOperatorGroupByOrg(Long.parseLong(org.getPkValue().toString()));

			Object operatorGroupIsolate = AppParameterHelper.getPmAppParameter(
					Long.parseLong(org.getPkValue().toString()), "foperatorgroupisolate");
			// Only a Boolean true value turns on isolation, where the list shows the groups that
			// OperGrpHelper.getOperatorGroupByUser returns for the organisation and the current
			// user. A null, false or non-Boolean value falls back to all groups of the
			// organisation.
			if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
				Set<Long> userIDs = new HashSet<>();
				userIDs.add(userId);
				QFilter f = new QFilter("id", "in",
						OperGrpHelper.getOperatorGroupByUser((Long) org.getPkValue(), userIDs));
				formShowParameter.getListFilterParameter().setFilter(f);
			} else {
				QFilter f = new QFilter("id", "in", orgGrpList);
				formShowParameter.getListFilterParameter().setFilter(f);

			}

			break;
		case "operatorfield":
			DynamicObjectCollection operateGroup = (DynamicObjectCollection) getModel()
					.getValue("operatorgroupfield");
			// Operators are filtered by the ids of the chosen operator groups; with no group
			// chosen, the picker is cancelled with a tip.
			if (operateGroup != null && operateGroup.size() != 0) {
				List<Long> groups = getBaseDataPkIds(operateGroup);
				getOperatorGroupByUser(groups, formShowParameter);
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择采购组。", "PurHistoricalPriceRptPlugin_2",
								"scmc-pm-report", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		case "deptfield":
			// The department picker only requires an organisation; no extra filter is applied.
			if (org == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0",
						"scmc-pm-report", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		case "biztypefield":
			// The business type picker depends on the price source document rather than on the
			// organisation.
			Object value = this.getModel().getValue("pricesourceentityfield");
			if (value == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择价格来源单据。", "PurHistoricalPriceRptPlugin_3",
								"scmc-pm-report", new Object[0]));
				e.setCancel(true);
				return;
			}
			formShowParameter.setShowApproved(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is read, so each event is expected to carry at
		// least one change.
		Object newValue = changeData[0].getNewValue();
		switch (key) {
		// Material, supplier, operator, operator group and department all depend on the
		// organisation, so all five are cleared when it changes.
		case "orgfield":
			getModel().setValue("materialfield", null);
			getModel().setValue("supplierfield", null);
			getModel().setValue("operatorfield", null);
			getModel().setValue("operatorgroupfield", null);
			getModel().setValue("deptfield", null);
			break;
		case "operatorgroupfield":
			changeOperatorGroup((DynamicObjectCollection) newValue);
			break;
		case "pricesourceentityfield":
			// Only clearing the price source clears the business type; switching to another price
			// source keeps the business type.
			if (newValue == null) {
				getModel().setValue("biztypefield", null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		FilterInfo filter = queryParam.getFilter();
		DynamicObject org = filter.getDynamicObject("orgfield");
		DynamicObject priceEntity = filter.getDynamicObject("pricesourceentityfield");
		// Checks run in order and stop at the first failure, showing only that tip: organisation,
		// then dates, then range, then price source.
		if (org == null) {
			String tips = ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0",
					"scmc-pm-report", new Object[0]);
			this.getView().showTipNotification(tips);
			return false;
		}
		Date startdate = filter.getDate("startdate");
		Date enddate = filter.getDate("enddate");
		// Only both dates being empty fails here. With just one date set, the range check below is
		// skipped and the query passes this stage.
		if (startdate == null && enddate == null) {
			String tips = ResManager.loadKDString("请先选择日期。", "PurHistoricalPriceRptPlugin_5",
					"scmc-pm-report", new Object[0]);
			this.getView().showTipNotification(tips);
			return false;
		}

		// A false result from getTimeRange blocks the query, and the tip says the range exceeds
		// one year.
		if (startdate != null && enddate != null && !PurHistoricalPriceRptHelper.getTimeRange(startdate, enddate)) {
			String tips = ResManager.loadKDString("所选的日期范围超过一年，请重新选择。", "PurHistoricalPriceRptPlugin_4",
					"scmc-pm-report", new Object[0]);
			this.getView().showTipNotification(tips);
			return false;
		}

		if (priceEntity == null) {
			String tips = ResManager.loadKDString("请先选择价格来源单据。", "PurHistoricalPriceRptPlugin_3",
					"scmc-pm-report", new Object[0]);
			this.getView().showTipNotification(tips);
			return false;
		}
		return true;
	}

	/**
	 * 采购组下的采购员，需要根据所选组进行过滤，联动
	 */
	private void changeOperatorGroup(DynamicObjectCollection operatorGroup) {
		// The operator is cleared on any group change, whatever the new groups are, and the field
		// stays enabled only while at least one group remains.
		if (operatorGroup != null && operatorGroup.size() != 0) {
			getModel().setValue("operatorfield", null);
			getView().setEnable(Boolean.TRUE, new String[] { "operatorfield" });
		} else {
			getModel().setValue("operatorfield", null);
			getView().setEnable(Boolean.FALSE, new String[] { "operatorfield" });
		}
	}

	private static List<Long> getBaseDataPkIds(DynamicObjectCollection col) {
		// Returns null for a null or empty collection; otherwise reads fbasedataid_id from each
		// entry of the multi-select value, in order. Two chosen groups, for example, give a
		// two-element id list.
		if (col == null || col.size() < 1) {
			return null;
		}
		List<Long> pkIds = new ArrayList(col.size());
		for (int i = 0; i < col.size(); i++) {
			DynamicObject baseData = (DynamicObject) col.get(i);
			pkIds.add((Long) baseData.get("fbasedataid_id"));
		}

		return pkIds;
	}

	private static void getOperatorGroupByUser(List<Long> orgs, ListShowParameter showParameter) {
		// The ids passed are operator group ids, matched against operatorgrpid. A null or empty
		// list sets a 1!=1 filter, so the picker lists nothing.
		if (orgs != null && orgs.size() > 0) {
			QFilter filter = new QFilter("operatorgrpid", "in", orgs);
			showParameter.getListFilterParameter().setFilter(filter);
		} else {
			QFilter filter = QFilter.of("1!=1", new Object[0]);
			showParameter.getListFilterParameter().setFilter(filter);
		}

	}

	/**
	 * 按结算币种的单价精度处理折扣率，未取到精度时默认4位
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowDatas, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowDatas, queryParam);
		// With no rows there is nothing to round, and the currency lookup is skipped.
		if (rowDatas.isEmpty()) {
			return;
		}
		// 结算币种 id 集合
		Set<Long> currencyIds = new HashSet<>(10);
		// Currency ids are collected into a set first, so all currencies are fetched by one cached
		// query and each id appears in it once.
		for (DynamicObject row : rowDatas) {
			Object settlecurrency = row.get("settlecurrency");
			if (settlecurrency != null) {
				currencyIds.add(((DynamicObject) settlecurrency).getLong("id"));
			}
		}
		QFilter pkFilter = new QFilter("id", "in", currencyIds);
		// Only id and priceprecision are loaded from bd_currency.
		Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("bd_currency",
				"id,priceprecision", new QFilter[] { pkFilter });
		Map<Long, Integer> currencyAndPricePrecision = new HashMap<>(10);
		if (load == null || load.isEmpty()) {
		} else {
			// Builds a map from currency id to price precision; a currency missing from the result
			// has no entry and falls back to 4 below.
			load.values().forEach(baseData -> {
				Integer previousPrecision = currencyAndPricePrecision.put(baseData.getLong("id"),
						baseData.getInt("priceprecision"));
			});
		}
		for (DynamicObject row : rowDatas) {
			// Precision starts at 4 for each row and is overridden only by a precision found for
			// that row's currency.
			int precision = 4;
			Object settlecurrency = row.get("settlecurrency");
			Object discountrate = row.get("discountrate");
			// Null and zero rates are left as they are, and every other rate is rescaled with
			// HALF_UP. For example, 12.345678 becomes 12.35 with precision 2, and 12.3457 when no
			// precision is found.
			if (discountrate != null && !(BigDecimal.ZERO.compareTo((BigDecimal) discountrate) == 0)) {
				// A settlement currency that is not a DynamicObject keeps the default precision.
				if (settlecurrency instanceof DynamicObject) {
					Long currencyId = ((DynamicObject) settlecurrency).getLong("id");
					Integer currencyPrecision = currencyAndPricePrecision.get(currencyId);
					if (currencyPrecision != null) {
						precision = currencyPrecision;
					}
				}
				row.set("discountrate", ((BigDecimal) discountrate).setScale(precision, RoundingMode.HALF_UP));
			}

		}

	}

}
