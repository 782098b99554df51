/*
 * Drives the filter form of an open purchase order report: it fills defaults, limits the picker
 * lists by the chosen purchasing organizations, checks the required filters, and copies filter
 * values into the query's custom parameters before each query. afterCreateNewData fixes the key
 * and summary column values and, when the report is opened from a bill, adds any display filters
 * that are missing. beforeBindData then fills the organization, the dates and the calculation
 * standard. The permitted purchase-organization ids are fetched once and kept in the page cache as
 * a comma-joined string, which the organization picker and the default organization both use.
 * Changing the organization clears supplier, material and project, and beforeQuery unhides the
 * quantity and grouping columns that match the filter.
 */
package kd.scmc.pm.report.openorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pm.utils.DateUtil;

/**
 * 在途订单报表插件
 */
public class OpenOrderBillRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		// setShowAndSumKeyValue runs before the bill-launched branch, so the showkeycols value
		// read below is already "material".
		super.afterCreateNewData(e);
		setShowAndSumKeyValue();

		// 从单据打开时，补充缺少的过滤字段
		ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		// The block runs only when the custom flag isFormBill equals "1". A report opened any
		// other way keeps its filter as it is.
		if (showParameter.getReportQueryParam() != null
				&& "1".equals(showParameter.getReportQueryParam().getCustomParam().get("isFormBill"))) {
			FilterInfo filterInfo = showParameter.getReportQueryParam().getFilter();
			// Items already in the filter are left untouched; only missing ones are copied from
			// the current model values. Multi-select fields are added with MULTICOMBOBOXLIKE and
			// the checkbox with CHECKBOXEQUAL.
			if (!filterInfo.containProp("showkeycols")) {
				String showkeycols = (String) getModel().getValue("showkeycols");
				showParameter.getReportQueryParam().getFilter().addFilterItem(
						"showkeycols", showkeycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
			}
			if (!filterInfo.containProp("showqtycols")) {
				String showqtycols = (String) getModel().getValue("showqtycols");
				showParameter.getReportQueryParam().getFilter().addFilterItem(
						"showqtycols", showqtycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
			}
			if (!filterInfo.containProp("sumkeycols")) {
				String sumkeycols = (String) getModel().getValue("sumkeycols");
				showParameter.getReportQueryParam().getFilter().addFilterItem(
						"sumkeycols", sumkeycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
			}
			if (!filterInfo.containProp("showtotalqty")) {
				Boolean showtotalqty = (Boolean) getModel().getValue("showtotalqty");
				showParameter.getReportQueryParam().getFilter().addFilterItem(
						"showtotalqty", showtotalqty, CompareTypeEnum.CHECKBOXEQUAL.getId());
			}

		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		// 页面字段注册监听
		IReportView view = this.getView();
		// Each control is looked up by key and null-checked, so a layout without one of these
		// fields still registers the others. headbiztype falls to the default branch of
		// beforeF7Select and gets no extra filter.
		BasedataEdit org = (BasedataEdit) view.getControl("headorg");
		if (org != null) {
			org.addBeforeF7SelectListener(this);
		}
		BasedataEdit supplier = (BasedataEdit) view.getControl("headsupplier");
		if (supplier != null) {
			supplier.addBeforeF7SelectListener(this);
		}
		BasedataEdit material = (BasedataEdit) view.getControl("headmaterial");
		if (material != null) {
			material.addBeforeF7SelectListener(this);
		}
		BasedataEdit project = (BasedataEdit) view.getControl("project");
		if (project != null) {
			project.addBeforeF7SelectListener(this);
		}
		BasedataEdit bizType = (BasedataEdit) view.getControl("headbiztype");
		if (bizType != null) {
			bizType.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		// Defaults are applied after afterCreateNewData, and setDefaultValue writes only fields
		// that are null or empty, so values already present are kept.
		setDefaultValue();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		String keyName = beforeF7SelectEvent.getProperty().getName();
		// The organization selection is read once here, because the supplier, material and project
		// filters are all built from it.
		DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("headorg");

		switch (keyName) {
		case "headorg":
			// The organization picker lists only ids from the permission list held in the page
			// cache.
			List<Long> hasPermissionOrgList = getHasPermissionOrgListFromCache();
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", hasPermissionOrgList));
			break;
		case "headsupplier":
			if (checkOrgIsNull(org)) {
				beforeF7SelectEvent.setCancel(true);
			}
			// The selected organizations are expanded by PurRptHelper.getAllOrg with false, and
			// the resulting ids give the supplier base-data filter. When the helper returns null,
			// the picker keeps its own filter.
			List<Long> listOrgId = PurRptHelper.getAllOrg(org, false);
			QFilter bd_supplier = PurRptHelper.getBaseDataFilter("bd_supplier", listOrgId);
			if (bd_supplier != null) {
				showParameter.getListFilterParameter().setFilter(bd_supplier);
			}
			showParameter.setShowApproved(false);
			break;
		case "headmaterial":
			if (checkOrgIsNull(org)) {
				beforeF7SelectEvent.setCancel(true);
			}
			List<Long> listOrgIdMaterial = PurRptHelper.getAllOrg(org, false);
			QFilter material = PurRptHelper.getBaseDataFilter("bd_materialpurchaseinfo", listOrgIdMaterial);
			if (material != null) {
				showParameter.getListFilterParameter().setFilter(material);
			}
			showParameter.setShowApproved(false);
			break;
		case "project":
			if (checkOrgIsNull(org)) {
				beforeF7SelectEvent.setCancel(true);
			}
			List<Long> listOrgIdProject = PurRptHelper.getAllOrg(org, false);
			QFilter bd_project = PurRptHelper.getBaseDataFilter("bd_project", listOrgIdProject);
			if (bd_project != null) {
				showParameter.getListFilterParameter().setFilter(bd_project);
			}
			showParameter.setShowApproved(false);
			break;
		default:
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String keyName = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue(); // 新值
		Object oldValue = changeData[0].getOldValue(); // 旧值

		switch (keyName) {
		// 组织变更
		case "headorg":
			// Supplier, material and project were picked from lists filtered by the old
			// organizations, so orgChangeEvent clears them.
			orgChangeEvent();
			break;
		case "showkeycols":
		default:
			break;
		}
	}

	private void showKeyChange(Object newValue) {
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The checks run in order: organization, calculation standard, then both dates. The first
		// failure shows its tip and returns false, so only one message appears per attempt. A null
		// filter is treated like a missing organization.
		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo == null || filterInfo.getValue("headorg") == null) {
			showOrgTip();
			return false;
		}
		String calcStandard = filterInfo.getString("opencalcstandard");
		if (calcStandard == null || "".equals(calcStandard)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择在途计算标准。", "OpenOrderBillRptPlugin_0", "scmc-pm-report", new Object[0]));
			return false;
		}
		if (filterInfo.getDate("startdate") == null || filterInfo.getDate("enddate") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择日期。", "OpenOrderBillRptPlugin_4", "scmc-pm-report", new Object[0]));
			return false;
		}

		return true;
	}

    /**
	 * 查询前，将值赋到queryparam的自定义参数上，便于跟方案绑定传递参数
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {

		FilterInfo filterInfo = queryParam.getFilter();
		// Each filter value is copied under its own key. OpenOrderBillTransform reads countbyunit,
		// opencalcstandard and filtercondition by these same names.
		queryParam.getCustomParam().put("headorg", filterInfo.getValue("headorg")); // 组织
		queryParam.getCustomParam().put("startdate", filterInfo.getValue("startdate")); // 开始日期
		queryParam.getCustomParam().put("enddate", filterInfo.getValue("enddate")); // 结束日期
		queryParam.getCustomParam().put("headsupplier", filterInfo.getValue("headsupplier")); // 供应商
		queryParam.getCustomParam().put("headmaterial", filterInfo.getValue("headmaterial")); // 物料
		queryParam.getCustomParam().put("headrecorg", filterInfo.getValue("headrecorg")); // 收货组织
		queryParam.getCustomParam().put("headreqorg", filterInfo.getValue("headreqorg")); // 申请组织
		queryParam.getCustomParam().put("headbiztype", filterInfo.getValue("headbiztype")); // 业务类型
		queryParam.getCustomParam().put("project", filterInfo.getValue("project")); // 项目
		queryParam.getCustomParam().put("changestatus", filterInfo.getValue("changestatus")); //变更状态
		queryParam.getCustomParam().put("countbyunit", filterInfo.getValue("countbyunit")); // 按采购单位统计
		queryParam.getCustomParam().put("sumfoundation", filterInfo.getValue("sumfoundation")); // 汇总依据
		queryParam.getCustomParam().put("opencalcstandard", filterInfo.getValue("opencalcstandard")); // 在途计算标准
		queryParam.getCustomParam().put("filtercondition", filterInfo.getValue("filtercondition")); // 过滤条件

		// 补充汇总字段
		queryParam.getCustomParam().put("sumkeycols", filterInfo.getValue("sumkeycols")); // 汇总字段
		queryParam.getCustomParam().put("showtotalqty", filterInfo.getValue("showtotalqty")); // 显示合计

		// Column visibility is recomputed from the current filter on every query, so toggling
		// countbyunit changes which quantity columns are unhidden.
		this.showColumns(getShowFields(filterInfo));
	}

	/**
	 * 可显示字段可能选择不全，
	 * 通过显示字段列表控制字段显示
	 */
	protected void showColumns(Set<String> toShowColumnSet){
		// Columns are only unhidden here. None is hidden, and columns outside the set keep their
		// current state.
		if (toShowColumnSet == null || toShowColumnSet.size() == 0) {
			return;
		}
		ReportList reportList = (ReportList) this.getControl("reportlistap");
		if (reportList == null) {
			return;
		}
		List<AbstractReportColumn> columns = reportList.getColumns();
		for (AbstractReportColumn abstractReportColumn : columns) {
			// Only ReportColumn entries carry a field key to match, so other column kinds are
			// skipped.
			if (!(abstractReportColumn instanceof ReportColumn)) {
				continue;
			}
			ReportColumn column = (ReportColumn) abstractReportColumn;
			String fieldKey = column.getFieldKey();
			if (toShowColumnSet.contains(fieldKey)) {
				column.setHide(false);
			}
		}
	}

	protected void setDefaultValue() {
		IDataModel model = this.getModel();

		// 设置组织默认值
		DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("headorg");
		// The request's current org id and the permitted list go to getDefaultOrg. If it returns
		// null, nothing is set, and verifyQuery later asks for an organization.
		if (org == null || org.size() == 0) {
			long orgId = RequestContext.get().getOrgId();
			List<Long> hasPermissionOrgList = getHasPermissionOrgListFromCache();
			Long defaultOrg = PurRptHelper.getDefaultOrg(hasPermissionOrgList, orgId);
			if (defaultOrg != null) {
				this.setValue("headorg", new Object[] { defaultOrg });
			}
		}

		// The end date is settled first because the start date is derived from its year. An
		// existing end date is kept and used as the source.
		Date endDate = (Date) model.getValue("enddate");
		if (endDate == null) {
			endDate = new Date(); // 结束日期 默认当前日期
			this.setValue("enddate", endDate);
		}

		// 开始日期 默认当年1月1日
		Date startDate = (Date) model.getValue("startdate");
		if (startDate == null) {
			// An end date in year Y gives a start date of January 1 of Y.
			this.setValue("startdate", DateUtil.localDateToDate(DateUtil.getStartOfYear(DateUtil.dateToLocalDate(endDate).getYear())));
		}

		// 在途计算标准默认值
		String openCalcStandard = (String) model.getValue("opencalcstandard");
		// Only a null value is replaced; any existing standard is kept.
		if (openCalcStandard == null) {
			this.setValue("opencalcstandard", "A");
		}
	}

	/**
	 * 从缓存中获取有 采购组织视图 权限的组织
	 */
	protected List<Long> getHasPermissionOrgListFromCache() {
		IPageCache pageCache = this.getPageCache();
		// Without a page cache nothing is stored, so every call fetches the permission list again.
		if (pageCache == null) {
			List<Long> hasPermissionOrgListNew = OrgHelper.getHasPermissionOrg(
					"pm_openorderbillrpt_new", OrgViewTypeEnum.IS_PURCHASE.getViewType());
			return hasPermissionOrgListNew;
		}

		String hasPermissionPurOrgKey = "hasPermissionPurOrg";
		String permissionOrgStr = pageCache.get(hasPermissionPurOrgKey);
		// On a cache miss the list is fetched and stored as comma-joined ids, e.g. ids 101 and 205
		// become "101,205". A null result is not cached, so the next call fetches again. An empty
		// list is stored as "", which splitStringAndPutIdList turns back into an empty list.
		if (permissionOrgStr == null) {
			List<Long> hasPermissionOrgListNew = OrgHelper.getHasPermissionOrg(
					"pm_openorderbillrpt_new", OrgViewTypeEnum.IS_PURCHASE.getViewType());
			if (hasPermissionOrgListNew != null) {
				StringJoiner joiner = new StringJoiner(",", "", "");
				for (Long orgId : hasPermissionOrgListNew) {
					joiner.add(orgId.toString());
				}
				pageCache.put(hasPermissionPurOrgKey, joiner.toString());
			}
			return hasPermissionOrgListNew;
		} else {
			return splitStringAndPutIdList(permissionOrgStr);
		}
	}

	/**
	 * 分割字符串，组装id类型列表
	 *
	 * @param str 入参字符串，分割符为 ','
	 */
	protected List<Long> splitStringAndPutIdList(String str) {
		// "".split(",") yields one empty element, which the loop skips. A string of commas alone,
		// such as ",", splits into no elements and returns null. "101,205" gives [101, 205].
		String[] split = str.split(",");
		if (split.length == 0) {
			return null;
		}
		List<Long> idList = new ArrayList<>(split.length);
		for (String orgIdStr : split) {
			// 缓存的空列表会得到空串
			if (orgIdStr.isEmpty()) {
				continue;
			}
			idList.add(Long.valueOf(orgIdStr));
		}
		return idList;
	}

	/**
	 * 获取选择行需要显示的字段
	 *
	 * @param filterInfo 过滤参数
	 * @return Set<String> 字段名称集合
	 */
	protected Set<String> getShowFields(FilterInfo filterInfo) {
		if (filterInfo == null) {
			return null;
		}
		// countbyunit chooses one column set: purchase-unit quantities when true, base-unit
		// quantities otherwise. The two sets are never shown together.
		Set<String> showFieldSet = new HashSet<>(16);
		boolean isCountByUnit = filterInfo.getBoolean("countbyunit");
		if (isCountByUnit) {
			showFieldSet.add("unit");
			showFieldSet.add("qty");
			showFieldSet.add("receiveqty");
			showFieldSet.add("invqty");
			showFieldSet.add("openqty");
		} else {
			showFieldSet.add("baseunit");
			showFieldSet.add("baseqty");
			showFieldSet.add("receivebaseqty");
			showFieldSet.add("invbaseqty");
			showFieldSet.add("openbaseqty");
		}

		// Each grouping entry loses everything up to its first dot, e.g. "entry.material" becomes
		// "material". An entry without a dot is kept whole, because indexOf returns -1 and
		// substring starts at 0.
		String sumFoundations = filterInfo.getString("sumfoundation");
		if (sumFoundations != null && sumFoundations.length() > 0) {
			Set<String> sumFoundationSet = PurRptHelper.multipleChoiceStrToSetExcludeEmpty(sumFoundations, ",");
			for (String sumFoundation : sumFoundationSet) {
				// 去掉表名得到字段名
				showFieldSet.add(sumFoundation.substring(sumFoundation.indexOf('.') + 1));
			}
		}

		return showFieldSet;
	}

	protected void orgChangeEvent() {
		this.setValue("headsupplier", null);
		this.setValue("headmaterial", null);
		this.setValue("project", null);
	}

	protected void showOrgTip() {
		this.getView().showTipNotification(
				ResManager.loadKDString("请选择采购组织。", "OpenOrderBillRptPlugin_1", "scmc-pm-report", new Object[0]));
	}

	/**
	 * 组织是否为空
	 */
	private boolean checkOrgIsNull(DynamicObjectCollection org) {
		// Shows the organization tip as a side effect, so callers only need to cancel on true.
		if (org == null || org.size() == 0) {
			showOrgTip();
			return true;
		}
		return false;
	}

	/**
	 * 给模型字段赋值
	 */
	private void setValue(String key, Object value){
		this.getModel().setValue(key, value);
	}

	/**
	 * 设置显示关键列和汇总字段的值
	 */
	private void setShowAndSumKeyValue(){
		// After these two writes showkeycols holds "material", whatever it held before.
		this.getModel().setValue("showkeycols", null);
		this.getModel().setValue("showkeycols", "material");

		// The sumkeycols combo is reduced to a single "material" item, so material is the only
		// summary key a user can pick. The control is cast without a null check.
		ComboEdit sumKeyCols = (ComboEdit) this.getView().getControl("sumkeycols");
		List<ComboItem> sumKeyColsList = new ArrayList<>();
		sumKeyColsList.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料", "OpenOrderBillRptPlugin_8", "scmc-pm-report", new Object[0])), "material"));
		sumKeyCols.setComboItems(sumKeyColsList);
	}
}
