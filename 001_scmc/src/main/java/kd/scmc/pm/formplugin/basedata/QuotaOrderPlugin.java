/*
 * Lists purchase-request entries that can be ordered by quota, lets the user run a quota
 * calculation on the selected entries, and then opens the quota push-order form. getQFilter turns
 * the header fields (purchasing org, bill type, demand dates, currency, department, business user,
 * materials) and fixed status conditions into one filter. That filter is reapplied to the list
 * "billlistap" when the form is created, when the list binds, after an import and after the order
 * form closes. The allocation mode cached under "pm_quotaParam" decides whether the quota scheme
 * is shown and required. For a calculation, beforeDoOperation checks the input and
 * afterDoOperation either opens the order form at once or first asks for confirmation; closing
 * that form opens a list of the created purchase orders.
 */
package kd.scmc.pm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.util.StringUtils;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.QuotaHelper;
import kd.scmc.pm.business.service.quotamodel.QuotaStrategyImpl;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.RowTerminateStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.utils.DateUtil;

/**
 * 配额下单界面插件
 */
public class QuotaOrderPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BeforeBindDataListener {

    /**
     * Records the stack trace when reading the quota parameter fails, and the return data of the
     * order form.
     */
    private static final Log log = LogFactory.getLog(QuotaOrderPlugin.class);

    /**
     * 是否是配额物料
     */
    private static final String ISQUOTACONTROL = "isquotacontrol";
    /**
     * 配额下单界面关闭回调标识
     */
    private static final String CREATION = "creation";
    /**
     * 确认创建参数标记
     */
    private static final String CREATEORDER = "createorder";
    /**
     * 成功列表
     */
    private static final String SUCCESSLIST = "successlist";

    /**
     * Custom-parameter key under which openCreateOrder hands the set of selected request entry ids
     * to the order form.
     */
    private static final String ENTRYID = "entryid";

    /**
     * 配额下推订单
     */
    public static final String PM_QUOTAPUSHORDER = "pm_quotapushorder";

    /**
     * 配额采购订单 单据类型
     */
    public static final String PM_QUOTAPURORDER = "pm_quotapurorder";

    @Override
    public void initialize() {
        super.initialize();
        // 不合并行，选中行直接取分录的id
        BillList billList = this.getControl("billlistap");
        // With rows unmerged, each list row is one request entry, so getEntryPrimaryKeyValue on a
        // selected row gives that entry's id; afterDoOperation and openCreateOrder both rely on
        // this when they collect ids.
        billList.getListUserOption().setMergeRow(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 字段
        BillList billList = this.getControl("billlistap");
        BasedataEdit org = this.getControl("org");
        MulBasedataEdit querymaterial = this.getControl("querymaterial");

        if (org != null) {
            // The plugin itself is the listener for both F7 fields and for the list's before-bind
            // event, so beforeF7Select has to branch on the field name.
            org.addBeforeF7SelectListener(this);
        }

        if (billList != null) {
            billList.addBeforeBindDataListener(this);
        }

        if (querymaterial != null) {
            querymaterial.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        String formId = this.getView().getEntityId();
        // The cast assumes both registered fields open a list picker; for the org field the
        // picker's list filter is set to the permitted ids.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("org".equals(fieldKey)) {
            // Org choices are limited to the org ids the current user may use for this form under
            // the purchasing view type.
            List<Long> hasPermissionOrg = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
            QFilter filterOrg = new QFilter("id", "in", hasPermissionOrg);
            showParameter.getListFilterParameter().setFilter(filterOrg);
        }

        if ("querymaterial".equals(fieldKey)) {
            Object purchaseorg = this.getModel().getValue("org");
            // Materials can't be picked until an org is set, and propertyChanged clears the
            // materials again whenever the org is cleared or changed.
            if (purchaseorg == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择采购组织。", "QuotaOrderPlugin_11", "scmc-pm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        BillList billList = this.getControl("billlistap");
        // 分配模式
        String quotaParam = (String) this.getPageCache().get("pm_quotaParam");
        // The mode is queried once per page and cached as a string. If the query throws, the error
        // is only logged and quotaParam stays empty, which the next check treats like mode "A".
        if (StringUtils.isEmpty(quotaParam)) {
            try {
                quotaParam = QuotaHelper.queryQuotaParam();
                this.getPageCache().put("pm_quotaParam", quotaParam);
            } catch (Exception ee) {
                log.error(Arrays.toString(ee.getStackTrace()));
            }
        }
        // Only a non-empty mode other than "A" shows the quota scheme field, and only mode "B"
        // later requires the scheme (beforeDoOperation) and passes it on (openCreateOrder).
        if ("A".equals(quotaParam) || StringUtils.isEmpty(quotaParam)) {
            getView().setVisible(Boolean.FALSE, "quotascheme");
        } else {
            getView().setVisible(Boolean.TRUE, "quotascheme");
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // When opened from purchase requests with ispurapplybill true, the caller's org, bill type
        // and request ids drive the list. The date range is cleared so it can't narrow those
        // requests, and the early return skips the default dates and default org.
        if (customParams != null && !customParams.isEmpty()) {
            Object ispurapplybill = customParams.get("ispurapplybill");
            if (ispurapplybill != null && ((Boolean)ispurapplybill)) {
                Object org = customParams.get("org");
                Object billtype = customParams.get("billtype");
                Object billids = customParams.get("billids");
                model.setValue("org", org);
                model.setValue("billtype", billtype);
                model.setValue("applydate_startdate", null);
                model.setValue("applydate_enddate", null);
                // The caller's bill ids are ANDed with the usual header filter, so only requests
                // that also meet the status and quota conditions appear; beforeBindData adds the
                // same id restriction again on every bind.
                QFilter qFilter = new QFilter("id", "in", billids);
                FilterParameter filterParameter = new FilterParameter();
                filterParameter.setFilter(qFilter.and(this.getQFilter()));
                billList.setFilterParameter(filterParameter);
                return;
            }
        }
        // 默认需求日期范围
        Date startDate = QuotaCalculateDTO.getStartOrEndDate(false);
        Date endDate = QuotaCalculateDTO.getStartOrEndDate(true);
        model.setValue("applydate_startdate", startDate);
        model.setValue("applydate_enddate", endDate);
        /*
         * 查询采购申请单列表
         * 按默认采购组织查询此采购组织下的采购申请单
         */
        Long defaultOrg = OrgHelper.getDefaultOrg(this.getView().getEntityId(), OrgViewTypeEnum.IS_PURCHASE.getViewType());
        if (defaultOrg != null) {
            model.setValue("org", defaultOrg);
            QFilter qFilter = getQFilter();
            FilterParameter filterParameter = new FilterParameter();
            filterParameter.setFilter(qFilter);
            billList.setFilterParameter(filterParameter);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("当前用户无采购组织权限。", "QuotaOrderPlugin_7", "scmc-pm-formplugin", new Object[0]));
            billList.clearData();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();

        String propName = e.getProperty().getName();

        // Only the first entry of the change set is examined.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A change away from null, such as the first org assignment in afterCreateNewData, keeps
        // the materials. Clearing the org, or switching to a different org, empties the material
        // selection.
        if (oldValue == null)
            return;
        if (newValue == null) {
            if ("org".equals(propName)) {
                model.setValue("querymaterial", null);
            }
            return;
        }
        // 组织更改后，清空物料
        if ("org".equals(propName) && !oldValue.equals(newValue)) {
            model.setValue("querymaterial", null);

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key comes from the source cast to AbstractOperate. The org is read before
        // the switch, though only the import branch checks it.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // 采购组织
        DynamicObject purOrg = (DynamicObject) getModel().getValue("org");
        switch (key) {
            case "importapply":
                if (purOrg == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请输入采购组织。", "QuotaOrderPlugin_0", "scmc-pm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                List<Object> queryMaterialIds = getQueryMaterialIds();
                // Import is refused above 500000 selected material ids, because getQFilter would
                // put every one of them into a single in-condition; exactly 500000 still passes.
                if (queryMaterialIds != null && queryMaterialIds.size() > 500000) {
                    getView().showTipNotification(
                            ResManager.loadKDString("物料查询范围过大，请缩小范围。", "QuotaOrderPlugin_13", "scmc-pm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case "quotacalculate":
                // 配额计算

                if ("B".equals(this.getPageCache().get("pm_quotaParam"))) {
                    DynamicObject quotaScheme = (DynamicObject) getModel().getValue("quotascheme");
                    if (quotaScheme == null) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请选择配额应用方案。", "QuotaOrderPlugin_3", "scmc-pm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRow = billList.getSelectedRows();
                // A calculation needs at least one selected row and at most 5000; 5000 rows pass,
                // 5001 cancel the operation with a tip.
                if (selectedRow == null || selectedRow.isEmpty()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择行", "QuotaOrderPlugin_2", "scmc-pm-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    if (selectedRow != null && selectedRow.size() > 5000) {
                        getView().showTipNotification(
                                ResManager.loadKDString("数据量过大，请缩小数据范围。", "QuotaOrderPlugin_1", "scmc-pm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        BillList billList = this.getControl("billlistap");

        DynamicObject purOrg = (DynamicObject) getModel().getValue("org");

        switch (key) {
            case "importapply":
                // 导入采购申请单
                QFilter qFilter = getQFilter();
                FilterParameter filterParameter = new FilterParameter();
                filterParameter.setFilter(qFilter);
                billList.setFilterParameter(filterParameter);
                billList.clearSelection();
                billList.refresh();
                break;
            case "quotacalculate":
                // 配额计算

                if ("B".equals(this.getPageCache().get("pm_quotaParam"))) {
                    // 配额计算
                    openCreateOrder();
                } else {
                    ListSelectedRowCollection selectedRow = billList.getSelectedRows();
                    // The selection is read again here; if it is empty the method ends without
                    // opening anything.
                    if (selectedRow == null || selectedRow.isEmpty()) {
                        return;
                    }

                    Set<Long> purApplyBillId = new HashSet<>(selectedRow.size());
                    for (ListSelectedRow listSelectedRow : selectedRow) {
                        // The null check is on the bill's primary key, but the entry key is what
                        // gets collected, matching the unmerged rows set up in initialize.
                        if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
                            Long entryId = (Long) listSelectedRow.getEntryPrimaryKeyValue();
                            purApplyBillId.add(entryId);

                        }
                    }

                    QuotaCalculateService invokeQuotaServiceImpl = QuotaStrategyImpl.invokeQuotaServiceImpl();
                    // 校验是否符合配额计算要求
                    String errorMsg = invokeQuotaServiceImpl.validateQuotas(purApplyBillId, purOrg);
                    if (errorMsg != null && errorMsg.isEmpty()) {

                        openCreateOrder();
                    } else {
                        openConfirmDialog(errorMsg);
                    }
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BillList billList = this.getControl("billlistap");

        String actionId = closedCallBackEvent.getActionId();
        // 配额下单界面关闭回调
        if (actionId.equals(QuotaOrderPlugin.CREATION)) {
            FilterParameter filterParameter = new FilterParameter();
            filterParameter.setFilter(getQFilter());
            billList.setFilterParameter(filterParameter);
            billList.refresh();
            billList.clearSelection();

            Object returnDataObj = closedCallBackEvent.getReturnData();
            log.info("配额下单生成的采购订单ID" + returnDataObj);
            // Only a map return carries the "successlist" ids, which open the quota purchase order
            // list in a new tab using the current org's id. Any other return value, including
            // null, only causes the refresh above.
            if (returnDataObj instanceof Map<?, ?>) {
                Map<String, Object> returnData = (Map<String, Object>) returnDataObj;

                List successList = (List) returnData.get(QuotaOrderPlugin.SUCCESSLIST);

                ListShowParameter lsp = new ListShowParameter();
                // 显示生成的多张采购订单
                lsp.setBillFormId(QuotaOrderPlugin.PM_QUOTAPURORDER);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                QFilter qFilter = new QFilter("id", "in", successList);
                ListFilterParameter lfp = new ListFilterParameter();
                lfp.setFilter(qFilter);
                lsp.setListFilterParameter(lfp);
                lsp.setUseOrgId((Long) org.getPkValue());
                this.getView().showForm(lsp);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes on the box from openConfirmDialog, recognised by the createorder callback id,
        // opens the order form; No leaves the list as it is.
        super.confirmCallBack(messageBoxClosedEvent);
        // 存在不符合配额计算要求的内容时，确认后继续下单
        if (QuotaOrderPlugin.CREATEORDER.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            openCreateOrder();
        }

    }

    @Override
    public void beforeBindData(BeforeBindDataEvent paramBeforeBindDataEvent) {
        // 查询采购申请单
        // 过滤条件：采购组织、单据状态审核通过、未业务关闭、行未关闭、行未终止、物料配额控制为true、需求日期、物料等
        BillList param = (BillList) paramBeforeBindDataEvent.getSource();
        // The filter is recomputed on every bind so header edits take effect. In the
        // ispurapplybill case the caller's ids are ANDed in again, so refreshes never widen the
        // list beyond them.
        QFilter qFilter = getQFilter();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && Boolean.TRUE.equals(customParams.get("ispurapplybill"))) {
            qFilter = new QFilter("id", "in", customParams.get("billids")).and(qFilter);
        }
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(qFilter);
        param.setFilterParameter(filterParameter);
    }

    /**
     * 打开配额下单单据界面
     */
    private void openCreateOrder() {
        BillList billList = this.getControl("billlistap");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 配额应用方案
        DynamicObject quotaScheme = (DynamicObject) getModel().getValue("quotascheme");
        // 选中的数据
        ListSelectedRowCollection selectedRow = billList.getSelectedRows();
        // Entry ids are gathered into a set from the current selection, so a repeated entry is
        // passed once.
        Set<Long> purApplyBillId = new HashSet<>(selectedRow.size());
        for (ListSelectedRow listSelectedRow : selectedRow) {
            if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
                Long entryId = (Long) listSelectedRow.getEntryPrimaryKeyValue();
                purApplyBillId.add(entryId);
            }
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(QuotaOrderPlugin.PM_QUOTAPUSHORDER);
        // The form opens modally, and its close callback keyed "creation" lets closedCallBack
        // refresh the list and show the created orders.
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(QuotaOrderPlugin.ENTRYID, purApplyBillId);
        fsp.setCustomParam("org", org.getPkValue());
        fsp.setCustomParam("quotaPattern", this.getPageCache().get("pm_quotaParam"));
        // The scheme id is passed only in mode "B" and only when a scheme is chosen, whereas the
        // mode itself is always passed as quotaPattern.
        if (quotaScheme != null && "B".equals(this.getPageCache().get("pm_quotaParam"))) {
            fsp.setCustomParam("quotascheme", quotaScheme.getPkValue());
        }
        fsp.setCloseCallBack(new CloseCallBack(this, QuotaOrderPlugin.CREATION));
        this.getView().showForm(fsp);
    }

    /**
     * 打开确认框
     *
     * @param errorMsg 不符合配额计算要求的内容
     */
    private void openConfirmDialog(String errorMsg) {
        String msg = ResManager.loadKDString("当前选择的采购申请单中以下内容不符合配额计算要求，是否继续计算?", "QuotaOrderPlugin_12",
                "scmc-pm-formplugin", new Object[0]);
        // The validation text goes into the box's detail area under the fixed question, and the
        // createorder callback id routes the answer to confirmCallBack.
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(QuotaOrderPlugin.CREATEORDER, this);
        getView().showConfirm(msg, errorMsg, options, confirmTypes, callBack);
    }

    private QFilter getQFilter() {
        IDataModel model = this.getModel();
        // 采购组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no org, org is matched against an empty id list, but the filter is still built.
        // Every later condition is ANDed onto this first one.
        QFilter qFilter = new QFilter("org", QCP.in, org == null ? new ArrayList<>(0) : org.getPkValue());
        // Fixed conditions: audited bills, not business-closed, entries whose material is
        // quota-controlled, entry supplier equal to 0, and rows neither closed nor terminated.
        qFilter.and(new QFilter("billstatus", QCP.in, StatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("closestatus", QCP.in, BizCloseStatusEnum.UNCLOSE.getValue()));
        qFilter.and(new QFilter("billentry.material.isquotacontrol", QCP.in, Boolean.TRUE));
        qFilter.and(new QFilter("billentry.supplier", QCP.equals, Integer.valueOf(0)));
        qFilter.and(new QFilter("billentry.rowclosestatus", QCP.in, RowCloseStatusEnum.UNROWCLOSE.getValue()));
        qFilter.and(new QFilter("billentry.rowterminatestatus", QCP.in, RowTerminateStatusEnum.UNROWTERMINATE.getValue()));
        // 申请数量大于已下单数量
        qFilter.and(new QFilter("billentry.qty", QCP.large_than, "billentry.joinqty", true));
        // 申请单类型
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        if (billType != null) {
            qFilter.and(new QFilter("billtype", QCP.in, billType.getPkValue()));
        }
        // 需求日期
        Date startDate = (Date) model.getValue("applydate_startdate");
        if (startDate != null) {
            qFilter.and(new QFilter("biztime", QCP.large_equals, startDate));
        }
        Date endDate = (Date) model.getValue("applydate_enddate");
        if (endDate != null) {
            // The start date is used as entered, while the end date first goes through
            // DateUtil.getStartOrEndDate with true before the less-or-equal comparison.
            qFilter.and(new QFilter("biztime", QCP.less_equals, DateUtil.getStartOrEndDate(endDate, true)));
        }
        // 币别
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            qFilter.and(new QFilter("currency", QCP.in, currency.getPkValue()));
        }

        // 查询部门
        DynamicObject dept = (DynamicObject) model.getValue("querydept");
        if (dept != null) {
            qFilter.and(new QFilter("dept", QCP.in, dept.getPkValue()));
        }

        // 查询业务员
        DynamicObject bizUser = (DynamicObject) model.getValue("querybizuser");
        if (bizUser != null) {
            qFilter.and(new QFilter("bizuser", QCP.in, bizUser.getPkValue()));
        }

        // 物料查询
        List<Object> queryMaterialIds = getQueryMaterialIds();
        // An empty material selection adds no material condition, so it widens the query instead
        // of matching nothing.
        if (queryMaterialIds != null && !queryMaterialIds.isEmpty()) {
            qFilter.and(new QFilter("billentry.material", QCP.in, queryMaterialIds));
        }
        return qFilter;
    }

    private List<Object> getQueryMaterialIds() {
        // 物料查询
        DynamicObjectCollection materials = (DynamicObjectCollection) getModel().getValue("querymaterial");
        List<Object> materialIds = new ArrayList<>(16);
        if (materials != null && materials.size() > 0) {
            for (int i = 0; i < materials.size(); i++) {
                DynamicObject material = materials.get(i);
                materialIds.add(((DynamicObject) material.get("fbasedataid")).getPkValue());
            }
        }
        return materialIds;
    }

}
