/*
 * Backs the filter form of a purchase historical price report. When the form opens it fills in
 * defaults for the purchasing organisation, the date range and whether the operator field is
 * enabled. Each F7 lookup is limited by the organisations or groups already chosen, and changing a
 * field clears the fields that depend on it. Before a query runs, the filter is checked and its
 * values are copied into custom parameters. Each returned row then has its discount rate rounded
 * to the price precision of its settlement currency.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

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
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pmp.report.helper.MultiOrgHelper;
import kd.scmc.pmp.report.helper.PurHistoricalPriceRptHelper;

/**
 * Acts as its own F7 listener: registerListener attaches this instance to seven base-data fields,
 * so every lookup on them passes through beforeF7Select.
 */
public class PurHistoricalPriceReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener
{
    /**
     * 新增数据后
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);

        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();

        // Runs only when the report was opened with custom parameter isFormBill equal to "1"; the
        // constant-first equals also covers a missing key.
        if (showParameter.getReportQueryParam() != null && "1".equals(showParameter.getReportQueryParam().getCustomParam().get("isFormBill")))
        {
            FilterInfo filterInfo = showParameter.getReportQueryParam().getFilter();
            // Adds showkeycols only if the incoming filter lacks it, so a value already passed in
            // is not overridden by the form's current value.
            if (!filterInfo.containProp("showkeycols"))
            {
                String showkeycols = (String) this.getModel().getValue("showkeycols");

                //动态显示关键列
                showParameter.getReportQueryParam().getFilter().addFilterItem("showkeycols", showkeycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
            }
        }
    }

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Each cast assumes the control with this key is a base-data edit on the form.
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
        BasedataEdit biztype = (BasedataEdit) this.getView().getControl("biztypefield");
        biztype.addBeforeF7SelectListener(this);
    }

    /**
     * 绑定数据前
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);

        //采购组织默认选择当前组织（有权限时），否则取第一个有权限的采购组织
        DynamicObjectCollection org = (DynamicObjectCollection) getModel().getValue("orgfield");
        // A default is chosen only when no organisation is set yet, so a value already present on
        // the form is kept.
        if (org == null || org.isEmpty())
        {
            String formId = this.getView().getFormShowParameter().getFormId();
            // Organisations the user may access for this form, under view type "02".
            List<Long> orgList = OrgHelper.getHasPermissionOrg(formId, "02");
            if (orgList != null && orgList.size() > 0)
            {
                long orgId = RequestContext.get().getOrgId();
                // The current login organisation is preferred when it is in the permitted list;
                // otherwise the first permitted id in list order is used.
                if (orgList.contains(orgId))
                {
                    this.getModel().setValue("orgfield", new Object[] { orgId });
                }
                else
                {
                    this.getModel().setValue("orgfield", new Object[] { orgList.get(0) });
                }
            }
        }

        //日期范围默认选择当前日期前一个月
        Object startdate = this.getModel().getValue("startdate");
        Object enddate = this.getModel().getValue("enddate");
        // If either date is missing, both are reset together, so a lone start or end date is
        // replaced.
        if (startdate == null || enddate == null)
        {
            Calendar startMonth = Calendar.getInstance();
            // Calendar.add clamps the day to the shorter month, e.g. 31 March minus one month
            // gives the last day of February; the time of day is kept.
            startMonth.add(Calendar.MONTH, -1);
            startMonth.set(Calendar.DATE, startMonth.get(Calendar.DAY_OF_MONTH));

            this.getModel().setValue("startdate", startMonth.getTime());
            this.getModel().setValue("enddate", TimeServiceHelper.today());
        }
        //采购组为空时采购员置灰，否则可选
        DynamicObjectCollection operateGroup = (DynamicObjectCollection) this.getModel().getValue("operatorgroupfield");
        // Same rule as changeOperatorGroup: operators can be picked only after at least one group
        // is chosen.
        if (operateGroup == null || operateGroup.size() == 0)
        {
            this.getView().setEnable(Boolean.FALSE, new String[] { "operatorfield" });
        }
        else
        {
            this.getView().setEnable(Boolean.TRUE, new String[] { "operatorfield" });
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        // The field name picks the case; the organisation collection is read once because most
        // cases depend on it.
        String key = e.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("orgfield");
        List<Long> listOrgId = null;
        switch (key)
        {
        case "orgfield":
        {
            String formId = this.getView().getFormShowParameter().getFormId();
            List<Long> orgList = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
            // Limits the organisation lookup to purchasing organisations the user has permission
            // for on this form.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
            break;
        }
        case "supplierfield":
        {
            // Without a purchasing organisation the lookup is cancelled with a tip, because the
            // supplier list is scoped by organisation.
            if (org == null || org.isEmpty())
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0", "scmc-pmp-report"));
                e.setCancel(true);
                return;
            }
            listOrgId = MultiOrgHelper.getBaseDataLongIds(this.getView(), "orgfield");
            // The helper builds the supplier filter for the selected organisation ids; when it
            // returns null, no list filter is set and the default list is shown.
            QFilter bd_supplier = MultiOrgHelper.getBaseDataFilter("bd_supplier", listOrgId);

            if (bd_supplier != null)
            {
                formShowParameter.getListFilterParameter().setFilter(bd_supplier);
            }

            // Clears the show-approved flag of the lookup list; the material and group cases do
            // the same.
            formShowParameter.setShowApproved(false);
            break;
        }
        case "materialfield":
        {
            if (org == null || org.isEmpty())
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0", "scmc-pmp-report"));
                e.setCancel(true);
                return;
            }
            // Material is scoped the same way as supplier, using the selected organisation ids.
            listOrgId = MultiOrgHelper.getBaseDataLongIds(this.getView(), "orgfield");

            QFilter bd_material = MultiOrgHelper.getBaseDataFilter("bd_material", listOrgId);

            if (bd_material != null)
            {
                formShowParameter.getListFilterParameter().setFilter(bd_material);
            }

            formShowParameter.setShowApproved(false);
            break;
        }
        case "operatorgroupfield":
        {
            if (org == null || org.size() == 0)
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0", "scmc-pmp-report"));
                e.setCancel(true);
                return;
            }

            long currentUserId = UserServiceHelper.getCurrentUserId();
            QFilter q = null;
            listOrgId = MultiOrgHelper.getBaseDataLongIds(this.getView(), "orgfield");
            // setFilter replaces the previous filter, so if a base-data filter exists below, the
            // final filter is the group filter AND the base-data filter, or just the base-data
            // filter when the group filter is null.
            QFilter f = MultiOrgHelper.getOrgGrpQfilter(listOrgId);
            formShowParameter.getListFilterParameter().setFilter(f);

            QFilter bd_operatorgroup = MultiOrgHelper.getBaseDataFilter("bd_operatorgroup", listOrgId);

            if (bd_operatorgroup != null)
            {
                formShowParameter.getListFilterParameter().setFilter(f != null ? f.and(bd_operatorgroup) : bd_operatorgroup);
            }

            formShowParameter.setShowApproved(false);
            break;
        }
        case "operatorfield":
        {
            DynamicObjectCollection operateGroup = (DynamicObjectCollection) this.getModel()
                    .getValue("operatorgroupfield");
            // Operators are filtered by group, so at least one group must be chosen first.
            if (operateGroup == null || operateGroup.size() == 0)
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择采购组。", "PurHistoricalPriceRptPlugin_2", "scmc-pmp-report"));
                e.setCancel(true);
                return;
            }

            // Group ids are read from fbasedataid_id of each multi-select row.
            List<Long> groups = getBaseDataPkIds(operateGroup);
            //采购员受采购组控制
            getOperatorGroupByUser(groups, formShowParameter);
            break;
        }
        case "deptfield":
        {
            if (org == null || org.size() == 0)
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0", "scmc-pmp-report"));
                e.setCancel(true);
                return;
            }
            // Department only requires an organisation to be chosen; no list filter is applied.
            break;
        }

        case "biztypefield":
        {
            // The business type lookup needs a price source document first.
            Object value = this.getModel().getValue("pricesourceentityfield");
            if (value == null)
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择价格来源单据。", "PurHistoricalPriceRptPlugin_3", "scmc-pmp-report"));
                e.setCancel(true);
                return;
            }
            formShowParameter.setShowApproved(false);
            break;
        }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, since these fields are changed one at a time by the
        // user.
        Object newValue = changeData[0].getNewValue();
        switch (key)
        {
        // Supplier, material, group, operator and department lookups all depend on the
        // organisation, so values picked under the old organisations are cleared.
        case "orgfield":
            //清空物料
            this.getModel().setValue("materialfield", null);
            //清空供应商
            this.getModel().setValue("supplierfield", null);
            //清空采购员
            this.getModel().setValue("operatorfield", null);
            //清空采购组
            this.getModel().setValue("operatorgroupfield", null);
            //清空部门
            this.getModel().setValue("deptfield", null);
            break;
        case "operatorgroupfield":
            // The new value of a multi-select field is a collection, or null when cleared.
            changeOperatorGroup((DynamicObjectCollection) newValue);
            break;

        case "pricesourceentityfield":
            // Business type is cleared only when the price source is removed; switching to another
            // source keeps the current business type.
            if (newValue == null)
            {
                this.getModel().setValue("biztypefield", null);
            }
            break;

        }
    }

    /**
     * 校验
     *
     * @param queryParam
     * @return
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam)
    {
        super.verifyQuery(queryParam);

        FilterInfo filter = queryParam.getFilter();

        //采购组织必填
        DynamicObjectCollection org = (DynamicObjectCollection) filter.getDynamicObjectCollection("orgfield");
        DynamicObject priceEntity = (DynamicObject) filter.getDynamicObject("pricesourceentityfield");
        // Checks run in order: organisation, dates, date span, price source. The first one that
        // fails shows its tip and stops the query.
        if (org == null || org.isEmpty())
        {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择采购组织。", "PurHistoricalPriceRptPlugin_0", "scmc-pmp-report"));
            return false;
        }
        Date startdate = filter.getDate("startdate");
        Date enddate = filter.getDate("enddate");
        // Only a missing pair is rejected; with a single date the query passes and the span check
        // below is skipped.
        if (startdate == null && enddate == null)
        {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择日期。", "PurHistoricalPriceRptPlugin_5", "scmc-pmp-report"));
            return false;
        }
        boolean timeRange = true;
        if (startdate != null && enddate != null)
        {
            // The helper decides whether the span is allowed; the tip shown on failure reports it
            // as more than one year.
            timeRange = PurHistoricalPriceRptHelper.getTimeRange(startdate, enddate);

            if (!timeRange)
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选的日期范围超过一年，请重新选择。", "PurHistoricalPriceRptPlugin_4", "scmc-pmp-report"));
                return false;
            }
        }

        //价格来源单据必填
        if (priceEntity == null)
        {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择价格来源单据。", "PurHistoricalPriceRptPlugin_3", "scmc-pmp-report"));
            return false;
        }

        return true;
    }

    /**
     * 查询之前参数设置
     *
     * @param queryParam
     * @see kd.bos.report.plugin.AbstractReportFormPlugin#beforeQuery(kd.bos.entity.report.ReportQueryParam)
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam)
    {
        super.beforeQuery(queryParam);
        // Each filter value is copied under its own key: multi-selects as collections, the price
        // source as a single object and virtualfield as a Boolean.
        FilterInfo filterInfo = queryParam.getFilter();
        //采购组织
        queryParam.getCustomParam().put("orgfield",
                filterInfo.getDynamicObjectCollection("orgfield"));
        queryParam.getCustomParam().put("startdate", filterInfo.getDate("startdate"));
        queryParam.getCustomParam().put("enddate", filterInfo.getDate("enddate"));

        //物料
        queryParam.getCustomParam().put("materialfield",
                filterInfo.getDynamicObjectCollection("materialfield"));

        //部门
        queryParam.getCustomParam().put("deptfield",
                filterInfo.getDynamicObjectCollection("deptfield"));

        queryParam.getCustomParam().put("operatorgroupfield",
                filterInfo.getDynamicObjectCollection("operatorgroupfield"));

        queryParam.getCustomParam().put("pricesourceentityfield",
                filterInfo.getDynamicObject("pricesourceentityfield"));
        queryParam.getCustomParam().put("biztypefield", filterInfo.getDynamicObjectCollection("biztypefield"));

        //采购员
        queryParam.getCustomParam().put("operatorfield",
                filterInfo.getDynamicObjectCollection("operatorfield"));

        //供应商
        queryParam.getCustomParam().put("supplierfield", filterInfo.getDynamicObjectCollection("supplierfield"));

        // The virtualfield checkbox is passed on as a Boolean.
        queryParam.getCustomParam().put("virtualfield", filterInfo.getBoolean("virtualfield"));
    }

    /*
     * 作用：改变采购组执行的事件
     * 参数：1. operatorGroup 采购组字段
     */
    private void changeOperatorGroup(DynamicObjectCollection operatorGroup)
    {
        // Both branches clear the operator, because operators chosen under the old groups may not
        // belong to the new ones; only the enabled state differs.
        if (operatorGroup == null || operatorGroup.size() == 0)
        {
            this.getModel().setValue("operatorfield", null);
            this.getView().setEnable(Boolean.FALSE, new String[] { "operatorfield" });
        }
        else
        {
            this.getModel().setValue("operatorfield", null);
            this.getView().setEnable(Boolean.TRUE, new String[] { "operatorfield" });
        }
    }

    /**
     * Returns null for a null or empty collection; each row's fbasedataid_id must hold a Long or
     * the cast fails.
     */
    private static List<Long> getBaseDataPkIds(DynamicObjectCollection col)
    {
        if (col == null || col.size() < 1)
        {
            return null;
        }

        List<Long> pkIds = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); ++i)
        {
            DynamicObject baseData = (DynamicObject) col.get(i);
            pkIds.add((Long) baseData.get("fbasedataid_id"));
        }

        return pkIds;
    }

    /**
     * Limits the operator list to rows whose operatorgrpid is one of the given groups; a null or
     * empty list gives the always-false filter 1!=1, so the list shows nothing.
     */
    private static void getOperatorGroupByUser(List<Long> list, ListShowParameter showParameter)
    {
        if (list != null && list.size() > 0)
        {
            QFilter filter = new QFilter("operatorgrpid", "in", list);
            showParameter.getListFilterParameter().setFilter(filter);
        }
        else
        {
            QFilter filter = QFilter.of("1!=1");
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 查询之后
     *
     * @param queryParam
     * @see kd.bos.report.plugin.AbstractReportFormPlugin#afterQuery(kd.bos.entity.report.ReportQueryParam)
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam)
    {
        // Only delegates to the base class.
        super.afterQuery(queryParam);
    }

    //按结算币别的单价精度调整折扣率精度
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowDatas, ReportQueryParam queryParam)
    {
        super.processRowData(gridPK, rowDatas, queryParam);
        // An empty page returns early, so no currency lookup is done.
        if (rowDatas.isEmpty())
        {
            return;
        }
        // The set keeps each settlement currency id once, so all of them are loaded in a single
        // cached query.
        Set<Long> currencyIds = new HashSet<>(10);
        for (DynamicObject row : rowDatas)
        {
            //统计本次查询币别id
            Object settlecurrency = row.get("settlecurrency");
            if (settlecurrency != null)
            {
                currencyIds.add(((DynamicObject) settlecurrency).getLong("id"));
            }
        }
        QFilter pkFilter = new QFilter("id", "in", currencyIds);
        // Only id and priceprecision are loaded, from the platform cache.
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,priceprecision", new QFilter[] { pkFilter });
        Map<Long, Integer> currencyAndPricePrecision = new HashMap<>(10);
        if (load != null && !load.isEmpty())
        {
            load.values().forEach(baseData ->
            {
                // Builds a map from currency id to price precision; if the same id appears twice,
                // the later entry wins.
                Integer integer1 = currencyAndPricePrecision.put(baseData.getLong("id"), baseData.getInt("priceprecision"));
            });
        }

        for (DynamicObject row : rowDatas)
        {
            //默认精度为4
            int precision = 4;
            Object settlecurrency = row.get("settlecurrency");
            Object discountrate = row.get("discountrate");

            // 折扣率为空
            if (discountrate == null)
            {
                continue;
            }

            if (BigDecimal.ZERO.compareTo((BigDecimal) discountrate) == 0)
            {
                continue;
            }
            if (settlecurrency instanceof DynamicObject)
            {
                //设置当前币别的精度
                Long currencyId = ((DynamicObject) settlecurrency).getLong("id");
                Integer integer = currencyAndPricePrecision.get(currencyId);
                if (integer != null)
                {
                    precision = integer;
                }
            }
            //按精度四舍五入
            row.set("discountrate", ((BigDecimal) discountrate).setScale(precision, RoundingMode.HALF_UP));
        }
    }
}
