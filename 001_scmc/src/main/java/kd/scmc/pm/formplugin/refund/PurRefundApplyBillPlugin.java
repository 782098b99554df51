/*
 * Form plugin logic for a bill whose "billentry" grid carries prices, discounts, owners and
 * organisations; it filters F7 pickers, fills row defaults, keeps gift-row discounts consistent,
 * recomputes amounts and repairs imported rows. New rows (afterCreateNewData, afterAddRow) go
 * through initPayOrg and then initOwner, and field edits in propertyChanged are routed to the
 * matching change handler. Lookups of owner and settlement organisation are memoized as strings in
 * the page cache, and getOrgOwner and beforeF7Select both depend on getSettleOrg. Import runs
 * beforeImportData and then afterImportData, which share the instance map tempCache. Interactive
 * handlers return early when the page-cache value "billcretype" marks an import or skip run.
 */
package kd.scmc.pm.formplugin.refund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.OwnerTypeEnum;

/**
 * Registers itself as the F7 listener for several base-data fields and as the row-click listener
 * for the entry grid, so beforeF7Select and click receive events for every control wired in
 * registerListener.
 */
public class PurRefundApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Per-instance memo for import work, holding objects rather than the strings the page cache
     * holds; keys include "billtypeparameter" plus the imported bill type value, the bill type id
     * plus "-biztype", and org id plus property plus "OrgFilter". It lives only as long as this
     * plugin instance.
     */
    private Map<String, Object> tempCache = new HashMap();

    private static final Log log = LogFactory.getLog(PurRefundApplyBillPlugin.class);
    private final Long BIZTYPE_REFUND = 688847172015446016L;//退货
    private final Long BIZTYPE_BACKFILL = 688850502762584064L;//换货
    private final Long BIZTYPE_VMIREFUND = 691915699186345984L;//寄售退货
    /**
     * These are final fields with literal initializers, so they count as constant variables and
     * can serve as case labels in the switch statements of propertyChanged and beforeF7Select.
     */
    private final String ADDRESSF7 = "addressf7";
    private final String PROVIDERADDRESSF7 = "provideraddressf7";
    /**
     * Used by afterImportData to blank the six amount fields of imported gift rows.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Every control is null-checked before a listener is attached, so the plugin also works on
     * layouts that omit some of these fields.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entry = this.getControl("billentry");
        if (entry != null) {
            entry.addRowClickListener(this);//分录行点击监听
        }

        BasedataEdit owner = (BasedataEdit) this.getView().getControl("owner");
        if (owner != null) {
            owner.addBeforeF7SelectListener(this);
        }
        BasedataEdit bizType = (BasedataEdit) this.getView().getControl("biztype");
        if (bizType != null) {
            bizType.addBeforeF7SelectListener(this);
        }

        // The plain address fields only receive click listeners; click() forwards each click to
        // the matching hidden F7 control.
        if (getControl("address") != null) {
            this.addClickListeners("address");
        }

        if (getControl("provideraddress") != null) {
            this.addClickListeners("provideraddress");
        }

        // The two address F7 controls get a BeforeF7Select listener so their pickers can be
        // limited to the chosen supplier's addresses.
        BasedataEdit addressF7 = (BasedataEdit)this.getControl(ADDRESSF7);
        if (addressF7 != null) {
            addressF7.addBeforeF7SelectListener(this);
        }

        BasedataEdit providerAddressF7 = (BasedataEdit)this.getControl(PROVIDERADDRESSF7);
        if (providerAddressF7 != null) {
            providerAddressF7.addBeforeF7SelectListener(this);
        }

        BasedataEdit material = (BasedataEdit) this.getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
    }


    /**
     * Skips defaulting when the page cache marks the bill as imported or skipped, because
     * afterImportData fills those rows itself. It also skips when no header org is set, since the
     * owner and pay-org lookups need it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isImport(billcretype)) {
            return;
        }
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (null == org) {
            return;
        }
        // Only rows present when the data is created are covered here; rows added later go through
        // afterAddRow, which runs the same two initializers.
        int entryCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryCount; i++) {
            this.initPayOrg(i);
            this.initOwner(i);
        }
    }

    /**
     * Payment mode is locked for VMI business types and unlocked for all other types, including an
     * empty one. The business type itself can be edited only in add-new or edit status.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if (null != bizType && BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"paymode"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"paymode"});
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"biztype"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"biztype"});
        }
    }

    /**
     * 工具栏操作事件
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // 获取事件源
        FormOperate operate = (FormOperate) e.getSource();

        // 获取到操作id
        String operateKey = operate.getOperateKey();

        // Intercepts batch fill when the focus sits on a price, discount or amount column. The
        // focused cell's value is copied from the focus row down to the last row, and rows above
        // the focus stay untouched. Non-gift rows always take the value. A gift row takes it only
        // when the field matches the bill's tax mode (priceandtax with istax, price without), and
        // it then gets its discount defaults reset. Example: istax true, focus on row 2 of 5,
        // priceandtax 10: rows 2 to 4 receive 10, and a gift row among them gets DISRATE with rate
        // 100.
        if ("batchfillentry".equals(operateKey)) {
            EntryGrid entry = (EntryGrid) this.getControl("billentry");
            String focusField = entry.getEntryState().getFocusField();
            boolean isTax = (boolean) this.getModel().getValue("istax");
            // 获取到当前焦点行
            int focusRow = entry.getEntryState().getFocusRow();
            // 焦点在以上字段时，触发赠品行的批量填充
            List<String> fields = Arrays.asList("price", "priceandtax", "discounttype", "discountrate", "amount",
                    "amountandtax");
            // 焦点行不为空且填充字段在判断字段集合中
            if (focusRow > -1 && fields.contains(focusField)) {
                // 先获取行下标的字段值，再遍历修改各行的值
                Object value = this.getModel().getValue(focusField, focusRow);
                // A null focus value leaves the event uncancelled, so the platform's standard fill
                // runs instead.
                if (value != null) {
                    for (int i = focusRow; i < this.getModel().getEntryRowCount("billentry"); i++) {
                        boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                        if (!isPresent) {
                            this.getModel().setValue(focusField, value, i);
                        } else if (isTax && focusField.equals("priceandtax")) {
                            this.getModel().setValue(focusField, value, i);
                            // 赠品行含税单价不为 0 （其他字段有值的情况下），优惠方式默认为折扣（率），优惠率默认为 100%
                            BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", i);
                            // A positive gift price means DISRATE with rate 100, and zero means no
                            // discount with rate 0. A negative price matches neither branch, so
                            // that row's discount fields keep their old values.
                            if (priceAndTax.compareTo(BigDecimal.ZERO) > 0) {
                                //优惠率
                                this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), i);
                                this.getModel().setValue("discountrate", new BigDecimal(100), i);
                            } else if (priceAndTax.compareTo(BigDecimal.ZERO) == 0) {
                                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                                this.getModel().setValue("discountrate", BigDecimal.ZERO, i);
                            }
                        } else if (!isTax && focusField.equals("price")) {
                            this.getModel().setValue(focusField, value, i);
                            // 赠品行单价不为 0 （其他字段有值的情况下），优惠方式默认为折扣（率），优惠率默认为 100%
                            BigDecimal price = (BigDecimal) this.getModel().getValue("price", i);
                            if (price.compareTo(BigDecimal.ZERO) > 0) {
                                //优惠率
                                this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), i);
                                this.getModel().setValue("discountrate", new BigDecimal(100), i);
                            } else if (price.compareTo(BigDecimal.ZERO) == 0) {
                                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                                this.getModel().setValue("discountrate", BigDecimal.ZERO, i);
                            }
                        }
                    }
                    // 填充完成后，不再进行标准填充逻辑。
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 值更改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Imported or skipped bills bypass every change handler; afterImportData sets owners,
        // discounts and totals for them in one pass.
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isImport(billcretype)) {
            return;
        }
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }

        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each changed row is handled separately. A change is ignored when both values are null,
        // when the values are equal, when two base-data values share a primary key, or when two
        // BigDecimals are numerically equal.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            if (newValue == null && oldValue == null) {
                continue;// 都为null，不触发
            }

            if (newValue != null && newValue.equals(oldValue)) {
                continue;// 新旧值相等，不触发
            }

            if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                    && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                continue;// 新旧基础资料主键相同，不触发
            }

            // Needed because BigDecimal.equals compares scale: 5.0 and 5.00 fail the equals check
            // above but compareTo returns 0 here, so no handler runs.
            if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                    && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                continue;
            }

            switch (fieldKey) {
                case "entrysettleorg":
                    // 收方结算组织变更值改事件
                    this.changeEntrySettleOrg(newValue, rowIndex);
                    break;
                case "supplier":
                    // 发方接口
                    this.changeSupplier(newValue);
                    break;
                case "entryinvcorg":
                // Both organisation fields feed getOrgOwner's lookup, so a change to either
                // recomputes the org-type owner of that row.
                case "entryreqorg":
                    //收方调入方库存组织接口
                    this.changeOwner(rowIndex);
                    break;
                case "price":
                case "priceandtax":
                    // Only gift rows react. A value that BigDecimalUtil.isZero treats as zero
                    // clears the discount. Any other value sets DISRATE with rate 100, a negative
                    // value included, unlike batch fill, which leaves negative prices alone.
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", rowIndex);
                    if (isPresent) {
                        BigDecimal price = (BigDecimal) newValue;
                        if (BigDecimalUtil.isZero(price)) {
                            this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                            this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                        } else {
                            this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                            this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                        }
                    }
                    break;
                case "ispresent":
                    // 是否赠品变更值改事件
                    this.changeIsPresent(newValue, rowIndex);
                    this.calcAllAmount();//多对多重算
                    break;
                // Selecting an address copies its detailaddress text into the plain "address"
                // field. Clearing the F7 leaves the text as it was.
                case ADDRESSF7:
                    DynamicObject addressF7 = (DynamicObject)changeSet[0].getNewValue();
                    if (addressF7 != null) {
                        this.getModel().setValue("address", addressF7.getString("detailaddress"));
                    }
                    break;
                case PROVIDERADDRESSF7:
                    DynamicObject providerAddressF7 = (DynamicObject)changeSet[0].getNewValue();
                    if (providerAddressF7 != null) {
                        this.getModel().setValue("provideraddress", providerAddressF7.getString("detailaddress"));
                    }
                    break;
                default:;
            }
        }
    }

    /**
     * 重算各项金额，刷新分录并回写表头合计
     */
    private void calcAllAmount() {
        IDataModel model = this.getModel();
        Map<String, BigDecimal> totalAmountMap = AmountHelper.calcAllAmount((DynamicObject) model.getDataEntity(true), AmountPropertyKey.getInstance());

        //刷新分录界面显示
        this.getView().updateView("billentry");

        //回写主表
        for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads the header org, supplier, delivery supplier and the row's entryinvcorg up front.
     * Without a header org it returns before any case, so every picker then opens with no added
     * filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        int row = e.getRow();

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        // 获取到组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (null == org) {
            return;
        }

        QFilter filter;
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");//供方
        DynamicObject providerSupplier = (DynamicObject) model.getValue("providersupplier");//送货方
        DynamicObject entryRecOrg = (DynamicObject) model.getValue("entryinvcorg", row);//分录收方调入方库存组织
        switch (fieldKey) {
            // Only applies when the row's owner type is organisation. Candidates come from
            // OrgHelper.getOrgRelation for the row's entryinvcorg. With no entryinvcorg or no
            // candidates, the list is limited to orgs flagged fisaccounting. Otherwise the
            // receiving org is also allowed when it is its own settlement org. Example:
            // entryinvcorg 100 with candidates [200, 300] and getSettleOrg(100) returning 100
            // gives the filter id in [200, 300, 100]. The filter is appended to the list's
            // existing filters.
            case "owner":
                String ownerType = (String) model.getValue("ownertype", row);
                if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {//组织时
                    List<Long> orgIds = new ArrayList<>();
                    Long recOrgId = null;
                    if (null != entryRecOrg) {
                        recOrgId = (Long) entryRecOrg.getPkValue();

                        Map<String, Object> orgRelation = OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
                        if (null != orgRelation && null != orgRelation.get("orgId")) {
                            orgIds = (List<Long>) orgRelation.get("orgId");
                        }
                    }
                    if (null == orgIds || orgIds.isEmpty()) {
                        filter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                    } else {
                        if (null != recOrgId) {
                            Long recSettleOrg = this.getSettleOrg(recOrgId);
                            if (recOrgId.equals(recSettleOrg)) {
                                orgIds.add(recOrgId);
                            }
                        }
                        filter = new QFilter("id", "in", orgIds);
                    }
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            // Without a supplier the picker is cancelled and a tip is shown. Otherwise only
            // addresses of that supplier with invalid = false are listed. setQFilters replaces any
            // filters already on the list, unlike the owner case, which appends.
            case ADDRESSF7:
                if (supplier == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择供应商", "PurRefundApplyBillPlugin_2",
                            "scmc-pm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                QFilter id1 = new QFilter("supplierid", "in", supplier.getPkValue().toString());
                QFilter id2 = new QFilter("invalid", "=", Boolean.FALSE);
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(id1,id2));
                break;
            // Same rule as the supplier address, but it keys on the delivery supplier in
            // "providersupplier".
            case PROVIDERADDRESSF7:
                if (providerSupplier == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择送货方",
                            "PurRefundApplyBillPlugin_1", "scmc-pm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                QFilter id11 = new QFilter("supplierid", "in", providerSupplier.getPkValue().toString());
                QFilter id21 = new QFilter("invalid", "=", Boolean.FALSE);
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(id11,id21));
                break;
        }
    }

    /**
     * 自定义地址点击事件
     * @param evt
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        if (c.getKey().equalsIgnoreCase("provideraddress")) {
            BasedataEdit providerAddressF7 = (BasedataEdit)this.getControl(PROVIDERADDRESSF7);
            providerAddressF7.click();
        } else if (c.getKey().equalsIgnoreCase("address")) {
            BasedataEdit addressF7 = (BasedataEdit)this.getControl(ADDRESSF7);
            addressF7.click();
        }
    }

    /**
     * Rows added to other entries are ignored. Each new billentry row gets the same pay-org and
     * owner defaults as rows on a new bill, and nothing is set while the header org is empty.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if ("billentry".equals(entryName)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (null == org) {
                return;
            }
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.initPayOrg(rowIndex);
                this.initOwner(rowIndex);
            }

        }
    }

    /**
     * 收方结算组织变更值改事件
     *
     * @param newValue
     * @param rowIndex
     */
    private void changeEntrySettleOrg(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();

        // 获取到收方结算组织
        DynamicObject entrySettleOrg = (DynamicObject) model.getValue("entrysettleorg", rowIndex);
        Long entrySettleOrgId = (entrySettleOrg == null) ? null : (Long) entrySettleOrg.getPkValue();
        if (null != entrySettleOrgId) {//按结算组织取对应的付款组织
            Long entryPayOrg = OrgHelper.getToOrg("10", "08", entrySettleOrgId, true);
            model.setValue("entrypayorg", entryPayOrg, rowIndex);
        } else {
            model.setValue("entrypayorg", null, rowIndex);
        }
    }

    /**
     * 发方接口变更值改事件
     *
     * @param newValue
     */
    private void changeSupplier(Object newValue) {
        IDataModel model = this.getModel();

        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        Long supplierId = (supplier == null) ? null : (Long) supplier.getPkValue();

        int entryRowCount = model.getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            String ownerType = (String) model.getValue("ownertype", i);
            if (OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue().equals(ownerType)) {//供应商
                model.setValue("owner", supplierId, i);
            }
        }
    }

    /**
     *  收方付款组织为空时按收方结算组织带出
     * @param rowIndex
     */
    private void initPayOrg(int rowIndex) {
        IDataModel model = this.getModel();

        if (null == model.getValue("entrysettleorg", rowIndex)) {
            return;
        }
        if (null == model.getValue("entrypayorg", rowIndex)) {
            DynamicObject entrySettleOrg = (DynamicObject) model.getValue("entrysettleorg", rowIndex);
            if (null != entrySettleOrg) {
                Long entryPayOrg = OrgHelper.getToOrg("10", "08", (Long) entrySettleOrg.getPkValue(), true);
                model.setValue("entrypayorg", entryPayOrg, rowIndex);
            }
        }
    }

    /**
     * 初始化货主
     *
     * @param rowIndex
     */
    private void initOwner(int rowIndex) {
        IDataModel model = this.getModel();

        //VMI业务类型时货主类型固定为供应商
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        if (bizType != null && BizCategoryHelper.isVMI((Long) bizType.getPkValue())) {
            model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue(), rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ownertype"});
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"owner"});
        }

        String ownerType = (String) model.getValue("ownertype", rowIndex);
        if (OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue().equals(ownerType)) {
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            model.setValue("owner", (supplier == null) ? null : supplier.getPkValue(), rowIndex);
        } else if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            model.setValue("owner", this.getOrgOwner(rowIndex), rowIndex);
        }

    }

    /**
     * 重算总金额、总税额、总金额(含税)
     */
    private void calcTotalAmount() {
        IDataModel model = this.getModel();
        Map<String, BigDecimal> totalAmountMap = AmountHelper.calcTotalAmount((DynamicObject) model.getDataEntity(true));
        for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 是否赠品变更值改事件
     *
     * @param newValue
     * @param rowIndex
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        if (newValue instanceof Boolean) {
            boolean isPresent = (boolean) newValue;
            // 含税
            boolean isTax = (boolean) this.getModel().getValue("istax");
            this.getModel().beginInit();
            // 是赠品
            if (isPresent) {
                IDataModel model = this.getModel();
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                if (isTax) {
                    // 赠品行含税单价不为 0 （其他字段有值的情况下），优惠方式默认为折扣（率），优惠率默认为 100%
                    if (priceAndTax.compareTo(BigDecimal.ZERO) > 0) {
                        // 如果priceAndTax大于0
                        // 优惠率
                        this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                    } else if (priceAndTax.compareTo(BigDecimal.ZERO) == 0) {
                        // 如果priceAndTax等于0
                        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                    }
                } else {
                    // 赠品行单价不为 0 （其他字段有值的情况下），优惠方式默认为折扣（率），优惠率默认为 100%
                    if (price.compareTo(BigDecimal.ZERO) > 0) {
                        // 如果price大于0
                        // 优惠率
                        this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                    } else if (price.compareTo(BigDecimal.ZERO) == 0) {
                        // 如果price等于0
                        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                    }
                }
            } else {
                // 非赠品
                this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
            }
            this.getModel().endInit();
        }
    }

    /**
     * 收方调入方库存组织变更值改事件
     *
     * @param rowIndex
     */
    private void changeOwner(int rowIndex) {
        IDataModel model = this.getModel();

        String ownerType = (String) model.getValue("ownertype", rowIndex);
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (null != org) {
                Long orgOwner = this.getOrgOwner(rowIndex);
                model.setValue("owner", orgOwner, rowIndex);
            }
        }
    }

    /**
     * 获取货主
     * @param rowIndex
     * @return
     */
    private Long getOrgOwner(int rowIndex) {
        IDataModel model = this.getModel();

        DynamicObject entryReqOrg = (DynamicObject) model.getValue("entryreqorg", rowIndex);
        //取分录上的收方调入方库存组织
        DynamicObject entryRecOrg = (DynamicObject) model.getValue("entryinvcorg", rowIndex);
        Long ownerId = null;
        if (null == entryReqOrg || null == entryRecOrg) {
            return null;
        }
        Long reqOrgId = (Long) entryReqOrg.getPkValue();
        Long recOrgId = (Long) entryRecOrg.getPkValue();

        String ownerCacheKey = reqOrgId + "_" + recOrgId + "owner";
        if (null != reqOrgId && null != recOrgId) {
            String owner = (String) this.getPageCache().get(ownerCacheKey);
            if (StringUtils.isNotBlank(owner)) {
                return Long.valueOf(owner);
            }
        }

        Map<String, Object> orgRelation = OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
        List<Long> orgIds = (List<Long>) orgRelation.get("orgId");
        Long reqSettleId = this.getSettleOrg(reqOrgId);
        if (null != orgIds && orgIds.contains(reqSettleId)) {
            ownerId = reqSettleId; //需求组织的结算组织在可选范围内时作为货主
        } else {// 给默认的货主
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) orgRelation.get("data");
            if (null != detailList) {
                for (Map<String, Object> detailMap : detailList) {
                    Boolean isDefault = (Boolean) detailMap.get("isDefault");
                    if (null != isDefault && isDefault) {
                        ownerId = (Long) detailMap.get("orgId");
                        break;
                    }
                }
            }
        }
        if (null != ownerId) {
            this.getPageCache().put(ownerCacheKey, ownerId.toString());
        }
        return ownerId;

    }

    /**
     * Resolves an org's settlement company through OrgHelper.getCompanyByOrg and memoizes it in
     * the page cache under the org id plus "settleorg", for example "101settleorg". A null org id
     * or a missing company id returns null without caching.
     */
    private Long getSettleOrg(Long orgId) {
        if (null != orgId) {
            String settleOrgValue = (String) this.getPageCache().get(orgId + "settleorg");
            if (StringUtils.isNotBlank(settleOrgValue)) {
                return Long.valueOf(settleOrgValue);
            }
            Map<String, Object> map = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (null != map && null != map.get("id")) {
                Long settleOrgId = (Long) map.get("id");
                this.getPageCache().put(orgId + "settleorg", settleOrgId.toString());
                return settleOrgId;
            }
        }
        return null;
    }

    /**
     * Runs per imported bill before its data is applied. It returns early only for the skip
     * creation type, and also when the source data's org cannot be resolved.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        //按页面缓存中的单据创建类型判断是否跳过
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }

        DynamicObject org = this.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null);

        if (org == null) {
            return;
        }

        // 按单据类型缓存单据类型参数
        DynamicObject billtype = this.getBaseDataFromCache(e.getSourceData(), "billtype", "bos_billtype", "billformid");

        Map<?, ?> billtypeMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("billtype"));
        String formId = this.getView().getEntityId();
        DynamicObject billtypeparameter = (DynamicObject) tempCache
                .get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
        if (billtype != null && billtypeparameter == null) {
            billtypeparameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId,
                    "pm_billtypeparameter", (Long) billtype.getPkValue());
            tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")), billtypeparameter);

        }
    }

    /**
     * After an imported bill's data is applied, this fills a missing business type and line types,
     * sets auxiliary units, owners and gift discounts per row, and finally writes header totals.
     * It returns without changes for the skip creation type or when the bill has no org.
     */
    public void afterImportData(ImportDataEventArgs e) {
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        DynamicObject billType = (DynamicObject) model.getValue("billtype");

        if (org == null) {
            return;
        }

        Long bizTypeId = null;
        // The business type is derived from the bill type only when none was imported. The default
        // for each bill type id is memoized in tempCache under the id plus "-biztype". An imported
        // business type is used as it is.
        if (null != billType && bizType == null) {
            bizTypeId = (Long) tempCache.get(billType.getPkValue() + "-biztype");
            if (null == bizTypeId) {
                bizTypeId = BizTypeHelper.getDefaultBizType("pm_purrefundapplybill", (Long) billType.getPkValue(),
                        "pm_billtypeparameter");
                if (null != bizTypeId) {
                    tempCache.put(billType.getPkValue() + "-biztype", bizTypeId);
                }
            }
            if (null != bizTypeId) {
                model.setValue("biztype", bizTypeId);
            }

        } else {
            if (bizType != null) {
                bizTypeId = (Long) bizType.getPkValue();
            }
        }

        DynamicObject defaultLineType = null;
        if (null != bizTypeId) {
            Long lineTypeId = BizTypeHelper.getDefaultLineType(bizTypeId);
            if (null != lineTypeId) {
                defaultLineType = BusinessDataServiceHelper.loadSingleFromCache((Long) lineTypeId, "bd_linetype");
            }

        }

        Map<String, BigDecimal> totalAmountMap = null;
        if (null != billentrys) {
            for (int i = 0; i < billentrys.size(); i++) {
                DynamicObject billentry = (DynamicObject) billentrys.get(i);
                DynamicObject lineType = billentry.getDynamicObject("linetype");
                // Only rows without an imported line type receive the business type's default line
                // type.
                if (lineType == null && defaultLineType != null) {
                    billentry.set("linetype", defaultLineType);
                }

                // The auxiliary unit comes from the material master's auxptyunit. Rows with no
                // material or no master skip the owner and gift handling below, although they
                // still count in the totals.
                DynamicObject material = billentry.getDynamicObject("material");
                if (null != material && material.getDynamicObject("masterid") != null) {
                    billentry.set("auxunit", material.getDynamicObject("masterid").getDynamicObject("auxptyunit"));
                } else {
                    continue;
                }
                //增加区分货主类型处理
                DynamicObject owner = billentry.getDynamicObject("owner");
                // For VMI types every row is forced to supplier ownership with the header supplier
                // as owner, overwriting any imported owner. Otherwise the type becomes
                // organisation, and the owner is filled through getOrgOwner only when the row has
                // none.
                if (null != bizTypeId && BizCategoryHelper.isVMI(bizTypeId)) {
                    model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue(), i);
                    model.setValue("owner", model.getValue("supplier"), i);
                } else {
                    model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue(), i);
                    if (null == owner) {
                        model.setValue("owner", this.getOrgOwner(i), i);
                    }
                }

                // 是否赠品
                boolean isPresent = (boolean) billentry.get("ispresent");
                boolean isTax = (boolean) this.getModel().getValue("istax");
                if (isPresent) {
                    if (isTax) {
                        //单据为含税
                        BigDecimal priceAndTax = billentry.getBigDecimal("priceandtax");
                        if (priceAndTax.compareTo(BigDecimal.ZERO) > 0) {
                            billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                            billentry.set("discountrate", new BigDecimal("100"));
                        } else {
                            billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                            billentry.set("discountrate", BigDecimal.ZERO);
                        }
                    } else {
                        //单据不含税
                        BigDecimal price = billentry.getBigDecimal("price");
                        if (price.compareTo(BigDecimal.ZERO) > 0) {
                            billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                            billentry.set("discountrate", new BigDecimal("100"));
                        } else {
                            billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                            billentry.set("discountrate", BigDecimal.ZERO);
                        }
                    }

                    billentry.set("amount", ZERO);
                    billentry.set("curamount", ZERO);
                    billentry.set("taxamount", ZERO);
                    billentry.set("curtaxamount", ZERO);
                    billentry.set("amountandtax", ZERO);
                    billentry.set("curamountandtax", ZERO);
                }
            }

            //导入时重算各项总额，并回写主表
            totalAmountMap = AmountHelper.calcAllAmount((DynamicObject) model.getDataEntity(true),
                    AmountPropertyKey.getInstance());
        }

        // The map stays null only when the bill has no billentry collection, in which case all
        // three header totals are written as zero.
        if (totalAmountMap == null) {
            model.setValue("totalamount", BigDecimalUtil.ZERO);
            model.setValue("totaltaxamount", BigDecimalUtil.ZERO);
            model.setValue("totalallamount", BigDecimalUtil.ZERO);
        } else {
            for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Memoizes BaseDataServiceHelper.getBaseDataFilter in tempCache per org and property, under a
     * key such as "100_materialOrgFilter", so repeated imports for one org build the filter once.
     */
    private QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String propName, String propEntityName) {
        QFilter baseDataOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_" + propName + "OrgFilter");
        if (null == baseDataOrgFilter) {
            baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter(propEntityName, (Long) org.getPkValue());
            tempCache.put(org.getPkValue() + "_" + propName + "OrgFilter", baseDataOrgFilter);
        }
        return baseDataOrgFilter;
    }

    /**
     * Resolves an imported base-data reference from the source map. It first checks tempCache
     * under the property name plus the imported value. Failing that, and provided the import key
     * is not "id", it loads one record of propEntityName where that key equals the value,
     * selecting the given fields or just "id". A null source map or unparsable property returns
     * null.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName,
                                               String select) {
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
        String importProp = null; // importProp取得的是收到的数据中包含的前缀，number或者name都可能
        if (propMap != null) {
            importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));
            if (null == value && !"id".equals(importProp)) {
                if (null == select) {
                    select = "id";
                }
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select,
                        new QFilter(importProp, "=", (String) propMap.get(importProp)).toArray());

            }
            return value;
        }
        return null;
    }

}
