/*
 * Drives the filter form of a purchase order query report: it fills in a default purchase
 * organisation and dates, narrows the lookup lists of the other filter fields to the chosen
 * organisations, checks the filter and copies it into the query's custom parameters. A JSON list
 * of the organisations the user may query is kept in the page cache under HAS_PERMISSION_PUR_ORG,
 * and both beforeBindData and the organisation lookup read it. Changing the organisation clears
 * every field that depends on it. The organisation lookup's close callback sets the ORGF7
 * page-cache flag to "1" before it writes the value, and propertyChanged sets the flag back to
 * "0". Clicking a bill number in the report opens that purchase order.
 */
package kd.scmc.pm.report.purorderquery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * Implements the listener interfaces itself, so registerListener can pass this object to the
 * report list and to each lookup field.
 */
public class PurOrderBillRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener, ItemClickListener {

    /**
     * Page-cache key for the JSON list of permitted purchase organisation ids. Whichever of
     * beforeBindData or the organisation lookup runs first fills it, and later calls on the same
     * page reuse it.
     */
    private static final String HAS_PERMISSION_PUR_ORG = "hasPermissionPurOrg";

    /**
     * 控制是否可以切换组织
     */
    protected static final String ORGF7="ischange";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        ReportShowParameter showParameter = (ReportShowParameter) getView().getFormShowParameter();
        // When the report is opened from a bill (custom parameter isFormBill equal to "1"),
        // showkeycols, showqtycols and sumkeycols are added to the incoming filter with the form's
        // current values. This is skipped for any of them the caller already supplied.
        if (showParameter.getReportQueryParam() != null && "1".equals(showParameter.getReportQueryParam().getCustomParam().get("isFormBill"))){
            FilterInfo filterInfo=showParameter.getReportQueryParam().getFilter();
            if(!filterInfo.containProp("showkeycols")) {
                String showkeycols = (String) getModel().getValue("showkeycols");
                showParameter.getReportQueryParam().getFilter().addFilterItem("showkeycols", showkeycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
            }
            if(!filterInfo.containProp("showqtycols")) {
                String showqtycols = (String) getModel().getValue("showqtycols");
                showParameter.getReportQueryParam().getFilter().addFilterItem("showqtycols", showqtycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
            }
            if(!filterInfo.containProp("sumkeycols")) {
                String sumkeycols  = (String) getModel().getValue("sumkeycols");
                showParameter.getReportQueryParam().getFilter().addFilterItem("sumkeycols", sumkeycols, CompareTypeEnum.MULTICOMBOBOXLIKE.getId());
            }
            // Cleared only after sumkeycols has been read into the filter, so the filter keeps the
            // form's grouping value while the form itself shows none. The total-quantity option is
            // also switched off.
            getModel().setValue("sumkeycols",null);
            getModel().setValue("showtotalqty",Boolean.FALSE);
        }


    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The report list control is used without a null check. The lookup fields below are
        // null-checked, so a form that lacks one of them simply skips its listener.
        ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);

        BasedataEdit org=this.getView().getControl("orgfield");
        if(org!=null)
            org.addBeforeF7SelectListener(this);

        BasedataEdit supplier=this.getView().getControl("supplierfield");
        if(supplier!=null)
            supplier.addBeforeF7SelectListener(this);

        BasedataEdit material=this.getView().getControl("materialfield");
        if(material!=null)
            material.addBeforeF7SelectListener(this);

        BasedataEdit bizoperator=this.getView().getControl("bizoperatorfield");
        if(bizoperator!=null)
            bizoperator.addBeforeF7SelectListener(this);

        BasedataEdit bizoperatorgroup=this.getView().getControl("bizoperatorgroupfield");
        if(bizoperatorgroup!=null)
            bizoperatorgroup.addBeforeF7SelectListener(this);

        BasedataEdit bizdept=this.getView().getControl("bizdeptfield");
        if(bizdept!=null)
            bizdept.addBeforeF7SelectListener(this);

        BasedataEdit selectbill=this.getView().getControl("selectbill");
        if(selectbill!=null)
            selectbill.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {

        IDataModel model = this.getModel();
        String formId = this.getView().getFormShowParameter().getFormId();

        // 缓存有权限的主组织
        String pkSet = this.getPageCache().get(HAS_PERMISSION_PUR_ORG);
        // A default organisation is chosen only when none is selected. It is the login
        // organisation if that one is in the permitted list, otherwise the first permitted one;
        // with an empty list the field stays empty.
        long orgId = RequestContext.get().getOrgId();
        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("orgfield");
        if (org == null || org.size() == 0) {
            if (pkSet != null && pkSet.length() >= 1) {
                List<Long> orgList = SerializationUtils.fromJsonString(pkSet, List.class);
                if (orgList != null && !orgList.isEmpty()) {
                    if (orgList.contains(orgId)) {
                        model.setValue("orgfield", new Object[]{orgId});
                    } else {
                        model.setValue("orgfield", new Object[]{orgList.get(0)});
                    }
                }
            } else {
                // No cached list yet, so the purchase-view organisations the user may access for
                // this form are fetched and cached, and later calls skip this lookup.
                List<Long> orgList = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
                this.getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(orgList));
                if (orgList != null && !orgList.isEmpty()) {
                    if (orgList.contains(orgId)) {
                        model.setValue("orgfield", new Object[]{orgId});
                    } else {
                        model.setValue("orgfield", new Object[]{orgList.get(0)});
                    }
                }
            }
        }

        Object startdate = this.getModel().getValue("startdate");
        Object enddate = this.getModel().getValue("enddate");
        // Dates are filled in only when both are empty. If one date is already set, it is kept and
        // the other stays empty until verifyQuery rejects the query.
        if (startdate == null && enddate == null) {
            setdefaultDate();
        }
        // Runs on every bind so that the close-status and row-status fields match the bill status
        // on screen.
        controlBillStatusEnable(model);
    }

    /**
     * Narrows each lookup list to data of the selected organisations. Every dependent field shows
     * a tip and is refused while no organisation is chosen, which also keeps listOrgId (null for
     * an empty selection) out of the filters.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();

        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("orgfield");
        List<Long> listOrgId=null;
        if(org!=null){
            listOrgId=this.getBaseDataPkIds(org);
        }else{
            listOrgId=new ArrayList<>();
        }


        switch (fieldKey) {
            case "orgfield":
                // 取出有查询权限的主组织
                String pkSet = this.getPageCache().get(HAS_PERMISSION_PUR_ORG);
                // A cached list replaces the lookup's filter. On a cache miss the fresh list is
                // cached and appended to the existing filters instead.
                if (pkSet != null && pkSet.length() >= 1) {
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(pkSet, List.class)));
                }else{
                    //调用组织范围取数
                    List<Long> orgList = OrgHelper.getHasPermissionOrg(this.getView().getFormShowParameter().getFormId(), OrgViewTypeEnum.IS_PURCHASE.getViewType());
                    this.getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(orgList));
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
                }
                // The callback tag lets closedCallBack recognise the organisation lookup and raise
                // the ORGF7 flag.
                CloseCallBack closeCallBack = new CloseCallBack(this, ORGF7);
                showParameter.setCloseCallBack(closeCallBack);
                break;
            case "supplierfield":
                if(org==null||org.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurOrderBillRptPlugin_1", "scmc-pm-report", new Object[0]));
                    e.setCancel(true);
                }else {
                    // If the helper returns null, the supplier list is not narrowed; otherwise the
                    // filter is appended to the existing ones.
                    QFilter bd_supplier = PurRptHelper.getBaseDataFilter("bd_supplier", listOrgId);
                    showParameter.setShowApproved(false);
                    if(bd_supplier!=null){
                        showParameter.getListFilterParameter().getQFilters().add(bd_supplier);
                    }
                }
                break;
            case "bizoperatorfield":
                if(org==null||org.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurOrderBillRptPlugin_1", "scmc-pm-report", new Object[0]));
                    e.setCancel(true);
                }else {
                    // Buyers also need a purchase group. The buyer list is narrowed to those whose
                    // operatorgrpid is one of the chosen groups.
                    DynamicObjectCollection operateGroup=(DynamicObjectCollection) this.getModel().getValue("bizoperatorgroupfield");
                    if(operateGroup==null||operateGroup.size()==0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择采购组。", "PurOrderBillRptPlugin_4", "scmc-pm-report", new Object[0]));
                        e.setCancel(true);
                    }else{
                        List<Long> groups= getBaseDataPkIds(operateGroup);
                        getOperatorGroupByUser(groups, showParameter);
                    }
                }
                break;
            case "bizoperatorgroupfield":
                if(org==null||org.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurOrderBillRptPlugin_1", "scmc-pm-report", new Object[0]));
                    e.setCancel(true);
                }else {

                    // Only groups that belong to the chosen organisations and have the
                    // purchase-group type are offered.
                    QFilter operatorGroupQFilter = getOperatorGroupQFilter(listOrgId);
                    if(operatorGroupQFilter!=null){
                        showParameter.getListFilterParameter().setFilter(operatorGroupQFilter);
                    }
                }
                break;
            case "materialfield":
                if(org==null||org.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurOrderBillRptPlugin_1", "scmc-pm-report", new Object[0]));
                    e.setCancel(true);
                }else {
                    QFilter bd_material=PurRptHelper.getBaseDataFilter("bd_material",listOrgId);
                    if(bd_material!=null){
                        // Unlike the supplier case, setFilter replaces any filter already on the
                        // list.
                        showParameter.getListFilterParameter().setFilter(bd_material);
                    }
                    showParameter.setShowApproved(false);
                }
                break;

            case "selectbill":
                if(org==null||org.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurOrderBillRptPlugin_1", "scmc-pm-report", new Object[0]));
                    e.setCancel(true);
                }else {
                    // 组织
                    List<QFilter> qfilters = new ArrayList<>();
                    QFilter qFilterOrg = new QFilter("org", "in", listOrgId);
                    qfilters.add(qFilterOrg);

                    // 单据日期
                    Date startdate = (Date) getModel().getValue("startdate");
                    Date enddate = (Date) getModel().getValue("enddate");
                    // The date range is applied only when both dates are set. Each bound is
                    // widened to the whole day, so a start and an end on the same day cover
                    // 00:00:00 to 23:59:59 of that day.
                    if (startdate != null && enddate != null) {
                        QFilter qFilterStartDate = new QFilter("biztime", ">=", getStartOrEndDate(startdate, false));
                        qfilters.add(qFilterStartDate);
                        QFilter qFilterEndDate = new QFilter("biztime", "<=", getStartOrEndDate(enddate, true));
                        qfilters.add(qFilterEndDate);
                    }

                    // 单据类型
                    DynamicObject billtype = (DynamicObject) getModel().getValue("billtypefield");
                    if (billtype != null) {
                        QFilter qFilterbilltype = new QFilter("billtype", "=", billtype.getPkValue());
                        qfilters.add(qFilterbilltype);
                    }
                    // 供应商
                    DynamicObjectCollection supplier = (DynamicObjectCollection)getModel().getValue("supplierfield");
                    if(supplier!=null&&supplier.size()>0){
                        List<Long> supplierIds = this.getBaseDataPkIds(supplier);
                        if(supplierIds!=null&&supplierIds.size()>0){
                            QFilter qFilterSupplier = new QFilter("supplier", "in", supplierIds);
                            qfilters.add(qFilterSupplier);
                        }
                    }

                    // 单据状态
                    qfilters.add(new QFilter("billstatus", "in", new String[]{StatusEnum.AUDIT.getValue(), StatusEnum.SUBMIT.getValue()}));
                    // Only submitted or audited orders are offered. setQFilters replaces the
                    // list's existing filters with this list.
                    showParameter.getListFilterParameter().setQFilters(qfilters);
                }
                break;
            case "bizdeptfield":
                if(org==null||org.size()==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurOrderBillRptPlugin_1", "scmc-pm-report", new Object[0]));
                    e.setCancel(true);
                }else {
                    // Departments are narrowed through the same organisation helper, using the
                    // bos_adminorg entity.
                    QFilter bos_adminOrg=PurRptHelper.getBaseDataFilter("bos_adminorg",listOrgId);
                    if(bos_adminOrg!=null){
                        showParameter.getListFilterParameter().setFilter(bos_adminOrg);
                    }
                }
                break;
        }

    }



    /**
     * Moves a date to the first or last second of its day in the JVM default time zone and keeps
     * the milliseconds. For example, 14:30:15.250 becomes 00:00:00.250 as a start or 23:59:59.250
     * as an end.
     */
    public Date getStartOrEndDate(Date date, boolean isEnd) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (isEnd) {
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

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so when a change covers several rows the old and
        // new values come from row 0.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (key){
            case "orgfield":{
                // A new organisation value equal to the old one clears nothing. Any other change,
                // including emptying the field, wipes supplier, material, buyer, purchase group,
                // department and selected bills, because those were filtered by the old
                // organisations.
                if(newValue!=null && newValue.equals(oldValue)){
                    return;
                }else if(newValue!=null&&!"1".equals(getPageCache().get(ORGF7))&& newValue.equals(oldValue)) {
                    return;
                }else{
                    //采购组织变化，清除供应商，物料，采购员，所有选单
                    model.setValue("materialfield", null);
                    model.setValue("supplierfield", null);
                    model.setValue("bizoperatorfield", null);
                    model.setValue("bizoperatorgroupfield",null);
                    model.setValue("bizdeptfield",null);
                    model.setValue("selectbill",null);
                    //赋值后释放缓存
                    getPageCache().put(ORGF7,"0");
                }
                break;
            }
            case "bizoperatorgroupfield":{
                //采购组变化，清空采购员
                model.setValue("bizoperatorfield",null);
                break;
            }
            case "billstatusfield":{
                //单据状态进行过滤时，控制行状态和关闭状态的可用性
                controlBillStatusEnable(model);
                break;
            }
            case "billtypefield":{
                // Compared by reference, so any new non-null bill type object clears the selected
                // bills, which the lookup filtered by bill type. Emptying the type keeps them.
                if(newValue!=null &&newValue!=oldValue){
                    model.setValue("selectbill",null);
                }
                break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case ORGF7:{
                if(closedCallBackEvent.getReturnData()!=null) {
                        ListSelectedRowCollection returnValue= (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                        getPageCache().put(ORGF7,"1");
                        getModel().setValue("orgfield",returnValue.getPrimaryKeyValues());
                }
            }
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filter =queryParam.getFilter();
        Object org = filter.getValue("orgfield");
        boolean isVerify=true;
        if(org==null){
            isVerify=false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurOrderBillRptPlugin_1", "scmc-pm-report", new Object[0]));
        }
        Date startdate = filter.getDate("startdate");
        Date enddate = filter.getDate("enddate");
        if(startdate==null||enddate==null){
            isVerify=false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择日期。", "PurOrderBillRptPlugin_3", "scmc-pm-report", new Object[0]));
        }
        return isVerify;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList)evt.getSource();
        int rowIndex = evt.getRowIndex();
        IReportListModel reportModel = (IReportListModel)reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        if ("billno".equals(evt.getFieldName())) {
            String billno = (String)rowData.get("billno");
            if (billno == null || CommonUtils.isNull(billno.trim())) {
                return;
            }
            DynamicObjectCollection purorder=QueryServiceHelper.query("pm_purorderbill",
                    "id",new QFilter("billno", "=", billno).toArray());
            if(purorder!=null&&purorder.size()>0){
                Long billid=purorder.get(0).getLong("id");
                showOneBillInfo("pm_purorderbill", billid);
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("数据不存在或已被删除。", "PurOrderBillRptPlugin_6", "scmc-pm-report", new Object[0]));
            }


        }

    }


    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        packageDataEvent.getRowData();
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo=queryParam.getFilter();

        queryParam.getCustomParam().put("startdate", filterInfo.getValue("startdate"));
        queryParam.getCustomParam().put("enddate", filterInfo.getValue("enddate"));
        queryParam.getCustomParam().put("orgfield", filterInfo.getValue("orgfield"));
        queryParam.getCustomParam().put("supplierfield", filterInfo.getValue("supplierfield"));
        queryParam.getCustomParam().put("selectbill", filterInfo.getValue("selectbill"));
        queryParam.getCustomParam().put("materialfield", filterInfo.getValue("materialfield"));
        queryParam.getCustomParam().put("bizoperatorfield", filterInfo.getValue("bizoperatorfield"));
        queryParam.getCustomParam().put("bizoperatorgroupfield", filterInfo.getValue("bizoperatorgroupfield"));
        queryParam.getCustomParam().put("bizdeptfield", filterInfo.getValue("bizdeptfield"));
        queryParam.getCustomParam().put("billtypefield", filterInfo.getValue("billtypefield"));
        queryParam.getCustomParam().put("billstatusfield", filterInfo.getValue("billstatusfield"));
        queryParam.getCustomParam().put("closestatusfield", filterInfo.getValue("closestatusfield"));
        queryParam.getCustomParam().put("rowstatusfield", filterInfo.getValue("rowstatusfield"));
        queryParam.getCustomParam().put("showtotalqty", this.getModel().getValue("showtotalqty"));
       
    }


    private void setdefaultDate()
    {
        // Sets start and end to the same instant, midnight of the current day, so the default
        // range is a single day.
        IDataModel model = this.getModel();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        model.setValue("startdate", cal.getTime());
        model.setValue("enddate", cal.getTime());
    }

    /**
     * 获取基础数据引用  引用标准f7控件选择后的分录指定列集合 的主键Ids
     * @param col
     * @return
     */
    private List<Long> getBaseDataPkIds(DynamicObjectCollection col)
    {
        // Returns null rather than an empty list for a null or empty collection, so callers must
        // check for null. Each entry row of a multi-select basedata field holds the referenced id
        // in fbasedataid_id.
        if (col == null || col.size() < 1) {
            return null;
        }
        List<Long> pkIds = new ArrayList<Long>(col.size());
        for (int i = 0; i < col.size(); i++) {
            DynamicObject baseData = (DynamicObject)col.get(i);
            pkIds.add(Long.valueOf(baseData.getLong("fbasedataid_id")));
        }
        return pkIds;
    }


    /**
     * 显示单据工厂方法
     * @param entityid
     * @param billTypeID
     */
    private void showOneBillInfo(String entityid, Long billTypeID) {
        // The second argument is used as the bill's primary key. The bill opens in edit status in
        // a new tab of the main page.
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId(entityid);                    // 指定单据标识
        fsp.setStatus(OperationStatus.EDIT);        // 指定其状态为编辑状态
        fsp.setPkId(billTypeID);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 设置其展示样式为主界面新页签
        this.getView().showForm(fsp);
    }

    /**
     * 单据状态进行过滤时，控制行状态和关闭状态的可用性
     *
     * 只有已审核和暂存选中时，关闭状态和行状态可用，其余时间不可用
     */
    private void controlBillStatusEnable(IDataModel model){
        // Close-status and row-status filters can be edited only when the bill status equals the
        // audit value or "A". Any other status, including an empty one, forces both to their
        // unclosed values and locks them.
        String value = (String) getModel().getValue("billstatusfield");
        if(StatusEnum.AUDIT.getValue().equals(value)||"A".equals(value)){
            getView().setEnable(Boolean.TRUE,new String[]{"closestatusfield"});
            getView().setEnable(Boolean.TRUE,new String[]{"rowstatusfield"});
        }else{
            model.setValue("closestatusfield",BizCloseStatusEnum.UNCLOSE.getValue());
            model.setValue("rowstatusfield",RowCloseStatusEnum.UNROWCLOSE.getValue());
            getView().setEnable(Boolean.FALSE,new String[]{"closestatusfield"});
            getView().setEnable(Boolean.FALSE,new String[]{"rowstatusfield"});
        }
    }

    /**
     * 按采购组过滤采购员
     * @param list
     * @param showParameter
     */
    private static void getOperatorGroupByUser(List<Long> list, ListShowParameter showParameter) {
        // Nothing happens for an empty group list. Otherwise the ids are copied into a new list,
        // and an in filter on operatorgrpid built from it replaces the list's filter.
        if(list != null && list.size() > 0) {
            ArrayList<Long> operatorGroupList = new ArrayList<>();
            for (Long operateGroup : list) {
                operatorGroupList.add(operateGroup);
            }

            QFilter filter1 = new QFilter("operatorgrpid", "in", operatorGroupList);
            showParameter.getListFilterParameter().setFilter(filter1);
        }

    }

    /**
     * 过滤形态为采购组的采购组
     * @param allOrg
     * @return
     */
    private static QFilter getOperatorGroupQFilter(List<Long> allOrg) {
        // Returns null when there are no organisations or the helper gives no basedata filter,
        // which leaves the lookup unfiltered.
        if(allOrg==null){
            return null;
        }
        QFilter q1=  PurRptHelper.getBaseDataFilter("bd_operatorgroup",allOrg);
        QFilter q2 =  new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
        if(q1!=null) {
            return q1.and(q2);
        }else{
            return null;
        }
    }
}
