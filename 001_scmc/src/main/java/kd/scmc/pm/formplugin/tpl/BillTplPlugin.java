/*
 * Form plug-in shared by purchase bill forms: it reacts to header and entry edits on the
 * "billentry" grid and keeps defaults, unit quantities, amounts, discounts and totals consistent.
 * propertyChanged is the hub: it screens out unchanged values, then dispatches by field name to
 * change handlers that write further fields through the model. Those writes re-enter
 * propertyChanged, so a page-cache flag "stopChange" set to "true" around such writes mutes the
 * cascade, and beginInit/endInit plus updateView is used where the screen must be refreshed by
 * hand. Two confirm dialogs (business type, line type) finish in confirmCallBack, which reads the
 * prior value kept in the page cache. The "discountamount" operation opens a modal form whose
 * returned total discount closedCallBack spreads over the entry rows.
 */
package kd.scmc.pm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.MaterialHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.PayModeEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;

/**
 * 
 * <p>
 * <strong>采购单据模板插件</strong>
 * <p>
 * <strong>本类有以下方法/功能： </strong>
 * 
 * <li>registerListener(EventObject e):注册事件；
 * <li>afterBindData(EventObject e):数据绑定后设置折扣率精度；
 * <li>afterCreateNewData(EventObject e):创建单据后调用,设置默认值；
 * <li>afterAddRow(AfterAddRowEventArgs e)：新增分录行后设置分录的采购组织、行类型；
 * <li>afterDeleteRow(AfterDeleteRowEventArgs e)：删除分录行后调用；
 * <li>propertyChanged(PropertyChangedArgs e)：字段值发生变化时调用；
 * <li>beforeF7Select(BeforeF7SelectEvent e)：根据控件的状态过滤基础资料；
 * <li>beforeDoOperation(BeforeDoOperationEventArgs e))：操作执行前调用，主要适用于总折扣额按钮；
 * <li>afterDoOperation(AfterDoOperationEventArgs e)：操作执行后调用，主要适用于总折扣额按钮；
 * <li>closedCallBack(ClosedCallBackEvent e)：总折扣额按钮弹出表单窗口回调；
 * <li>setPriceAndPriceAndTaxEnable():根据主表含税设置分录单价列可编辑；
 * <li>calcTotalAllAmount(RowDataEntity[] rowDataEntities):计算汇总金额；
 * <li>calcTotalAmount():计算汇总金额；
 * <li>checkIsCompliance(String fieldName, Object newValue, Object oldValue, int rowIndex):校验是否满足折扣方式条件；
 * <li>changeLineType(Object oldValue, Object newValue, int rowIndex)：行类型变化处理；
 * <li>checkAllIsCompliance(Object oldValue, Object newValue):校验整单是否满足折扣方式条件；
 * <li>changeSupplier(Object newValue):供应商变更处理 ；
 * <li>changeProviderSupplier(Object newValue):供货方变更处理；
 * <li>changeBillType(Object newValue)：当单据类型变化时，获取单据类型缺省业务类型；
 * <li>changeBizType(Object oldValue, Object newValue)：当业务类型变化时，给出确认提示框；
 * <li>changeMaterial(Object oldValue, Object newValue, int rowIndex)：物料变化处理；
 * <li>calAmount(int rowIndex)：计算金额；
 * <li>calAllAmount()：整单金额计算；
 * <li>changeQty(Object newValue, int rowIndex):数量变化处理；
 * <li>changeAuxQty(Object newValue, int rowIndex)：辅助数量变化处理；
 * <li>changeUnit(Object newValue, int rowIndex):计价单位变化处理；
 * <li>changeSettleCurrency(Object oldValue, Object newValue)：结算币别精度未变化不处理；
 * <li>confirmCallBack(MessageBoxClosedEvent e)：业务类型、行类型变更确认回调；
 * <li>changeTaxRateID(Object newValue, int rowIndex)：切换税率处理；
 * <li>changeDiscountField(String fieldName, Object oldValue, Object newValue,int rowIndex):处理折扣方式、折扣率字段变化；
 * <li>changeDiscountAmountInfo(Object oldValue, int rowIndex)：折扣额变化处理;
 * <li>changeEntryChangeType(Object newValue, int rowIndex)：变更类型变化处理;
 * <li>updateEntryAmountField(int rowIndex)：更新分录行金额重算后的相关字段；
 * <li>isBackCalculate()：是否含税金额反算；
 * <li>getSupplierFilter(String key)：供应商/供货方/开票方/收货方F7过滤
 * 
 */
public class BillTplPlugin extends AbstractBillPlugIn
        implements EntryGridBindDataListener, BeforeF7SelectListener, AfterF7SelectListener {
    // 基础资料字段
    private static final String LM_INVALID = "invalid";
    /**
     * Column of the contact-person list that holds the owning supplier's id; the linkman F7
     * filters match it against the chosen supplier's primary key.
     */
    private static final String PROP_SUPPLIERID = "supplierid";
    /**
     * Settlement currency field with the amount scale; closedCallBack and changeDiscountAmountInfo
     * round discount amounts to it, and changeSettleCurrency compares it between old and new
     * currency.
     */
    private static final String CUR_AMTPRECISION = "amtprecision";
    /**
     * Settlement currency field with the unit-price scale; it sets the discount-rate column scale
     * and is compared in changeSettleCurrency to decide whether a full recalculation is needed.
     */
    private static final String CUR_PRICEPRECISION = "priceprecision";
    // 业务类型变更确认的key
    private static final String CONFIRM_BIZTYPE = "confirm_biztype";
    /**
     * Page-cache key holding the business type id as a string from before the change, or null, so
     * that a "No" answer in confirmCallBack can put it back.
     */
    private static final String CACHE_BIZTYPE = "cache_biztype";
    /**
     * Callback id of the line-type confirm; confirmCallBack matches it to clear the row's material
     * or restore the line type.
     */
    private static final String CONFIRM_LINETYPE = "confirm_linetype";
    /**
     * Page-cache key for the line type id in place before the change; there is one key for the
     * whole page, so it holds the value of the most recent line-type prompt.
     */
    private static final String CACHE_LINETYPE = "cache_linetype";

    /**
     * Hooks this plug-in onto the entry grid's data-bind event so entryGridBindData can reapply
     * the discount-rate scale whenever the grid is bound; a form without "billentry" is skipped.
     */
    @Override
    public void initialize() {
        EntryGrid billEntry = this.getControl("billentry");
        if (billEntry != null) {
            billEntry.addDataBindListener(this);
        }
    }

    /**
     * Attaches this plug-in as the before-F7 listener of each lookup field that beforeF7Select
     * filters, and as the after-F7 listener of the material field so multi-selection can copy the
     * line type. Every lookup is null-checked, so forms that lack some of these fields still load.
     * The entry grid is registered for data binding here as well as in initialize.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        BasedataEdit bizTypeEdit = (BasedataEdit) view.getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit invoiceBizTypeEdit = (BasedataEdit) view.getControl("invoicebiztype");
        if (invoiceBizTypeEdit != null) {
            invoiceBizTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplierEdit = (BasedataEdit) view.getControl("supplier");
        if (supplierEdit != null) {
            supplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit providerSupplierEdit = (BasedataEdit) view.getControl("providersupplier");
        if (providerSupplierEdit != null) {
            providerSupplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit receiveSupplierEdit = (BasedataEdit) view.getControl("receivesupplier");
        if (receiveSupplierEdit != null) {
            receiveSupplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit invoiceSupplierEdit = (BasedataEdit) view.getControl("invoicesupplier");
        if (invoiceSupplierEdit != null) {
            invoiceSupplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit linkmanEdit = (BasedataEdit) view.getControl("linkman");
        if (linkmanEdit != null) {
            linkmanEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplierLinkmanEdit = (BasedataEdit) view.getControl("providerlinkman");
        if (supplierLinkmanEdit != null) {
            supplierLinkmanEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryBizTypeEdit = (BasedataEdit) view.getControl("linetype");
        if (entryBizTypeEdit != null) {
            entryBizTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialEdit = (BasedataEdit) view.getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
            materialEdit.addAfterF7SelectListener(this);
        }
        BasedataEdit unitEdit = (BasedataEdit) view.getControl("unit");
        if (unitEdit != null) {
            unitEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialversionEdit = (BasedataEdit) view.getControl("materialversion");
        if (materialversionEdit != null) {
            materialversionEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit taxRateIDEdit = (BasedataEdit) view.getControl("taxrateid");
        if (taxRateIDEdit != null) {
            taxRateIDEdit.addBeforeF7SelectListener(this);
        }
        // 添加工具栏中按钮监听
        Toolbar toolbar = (Toolbar) this.getView().getControl("tbmainentry");
        // Toolbar item clicks from the entry toolbar are routed to this plug-in's item-click
        // handling; absent toolbar is skipped.
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        // 监听分录控件
        EntryGrid billEntry = (EntryGrid) view.getControl("billentry");
        // Registers the entry grid's data-bind listener again, the same registration initialize
        // makes.
        if (billEntry != null) {
            billEntry.addDataBindListener(this);
        }
    }

    /**
     * Before the form is bound, it locks amount and price-with-tax totals, makes either price or
     * priceandtax editable per the tax flag, and fills blank material names on loaded rows. Names
     * are taken from the material master's localized name so rows saved without a typed name still
     * show one.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setPriceAndPriceAndTaxEnable();
        // 价税合计设置为不可编辑
        this.getView().setEnable(Boolean.FALSE, -1, "amountandtax");
        // 金额设置为不可编辑
        this.getView().setEnable(Boolean.FALSE, -1, "amount");
        // 初始化物料名称
        IDataModel model = this.getModel();
        DynamicObjectCollection billEntry = model.getDataEntity(true).getDynamicObjectCollection("billentry");
        // With no entry rows there is nothing to name, and billEntry.get(0) below would fail, so
        // the method stops here.
        if (billEntry == null || billEntry.isEmpty()) {
            return;
        }
        // Writes inside beginInit/endInit so the filled names are stored without going through
        // propertyChanged and the change handlers.
        model.beginInit();
        // Property descriptors are taken from the first row's type and then used for every row
        // through getValueFast, which reads and writes the raw values directly.
        DataEntityPropertyCollection properties =
                billEntry.get(0).getDynamicObjectType().getProperties();
        DynamicProperty materialProp = (DynamicProperty) properties.get("material");
        DynamicProperty materialNameProp = (DynamicProperty) properties.get("materialname");
        for (DynamicObject entry : billEntry) {
            DynamicObject material = (DynamicObject) materialProp.getValueFast(entry);
            String materialName = (String) materialNameProp.getValueFast(entry);
            // Rows with no material, or with a name already present (for example a typed name for
            // a one-off material), are left alone.
            if (material == null || !StringUtils.isBlank(materialName)) {
                continue;
            }
            // The name comes from the master record linked by "masterid"; if the material has no
            // master the name stays blank.
            DynamicObject masterId = material.getDynamicObject("masterid");
            if (masterId != null) {
                materialName = masterId.getLocaleString("name").toString();
                materialNameProp.setValueFast(entry, materialName);
            }
        }
        model.endInit();
    }

    /**
     * After binding, the discount-rate column's decimal places are set from the settlement
     * currency's price precision (4 when none is set).
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置折扣率小数位数
        this.setDiscountRateScale(this.getModel().getValue("settlecurrency"));
    }

    /**
     * Fills defaults on a new bill: business type from the bill type when none is set, the line
     * type that business type implies, local and settlement currency and exchange-rate table from
     * the purchasing organization, and per-row purchasing org and line type. Bills being created
     * from a source bill or by import keep what they carry because the method returns early for
     * them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 停止
        String stopChange = this.getPageCache().get("stopChange");
        // A "stopChange" flag of "true" means another handler is in the middle of writing fields,
        // so no defaults are applied.
        if ("true".equals(stopChange)) {
            return;
        }
        // 处理引单
        String billcretype = this.getPageCache().get("billcretype");
        // "billcretype" in the page cache marks how the bill is being created; the helper decides
        // from it whether defaulting is skipped, as with bills pushed from another bill.
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        // 处理导入
        if (BillImportHelper.isImport(billcretype)) {
            // Imported bills keep the imported values, so no defaults are written.
            return;
        }
        IDataModel model = this.getModel();
        /*
         * 业务类型 优先级：手工录入 > 取单据类型的默认业务类型
         */
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        Long bizTypeId = bizType == null ? null : (Long) bizType.getPkValue();
        // A business type already on the bill wins; only when it is empty and a bill type is
        // present is the bill type's default business type looked up in "pm_billtypeparameter" and
        // written. The id used for the line type below is the looked-up one in that case, not a
        // value read back from the model.
        if (bizType == null && billType != null && billType.getPkValue() != null) {
            String formId = this.getView().getEntityId();
            bizTypeId = BizTypeHelper.getDefaultBizType(formId, (Long) billType.getPkValue(),
                    "pm_billtypeparameter");
            this.getModel().setValue("biztype", bizTypeId);
        }
        // 取业务类型默认行类型
        Long lineTypeId = BizTypeHelper.getDefaultLineType(bizTypeId);
        /*
         * 设置采购组织默认值
         */
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without a purchasing organization there is no currency or per-row org to default, so the
        // rest is skipped.
        if (org == null) {
            return;
        }
        Long orgID = (Long) org.getPkValue();
        // 结算币别取组织本位币
        Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgID);
        // The map keys "baseCurrencyID" and "exchangeRateTableID" feed three header fields; local
        // currency and settlement currency start equal. A null map leaves the currency fields
        // untouched.
        if (currencyAndExRateMap != null) {
            // 本位币
            model.setValue("currency", currencyAndExRateMap.get("baseCurrencyID"));
            // 结算币别
            model.setValue("settlecurrency", currencyAndExRateMap.get("baseCurrencyID"));
            // 汇率表
            model.setValue("exratetable", currencyAndExRateMap.get("exchangeRateTableID"));
        }
        // Rows that exist on the new bill get the header org as purchasing org and the default
        // line type, which may be null when the business type has none.
        int entryRowCount = model.getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            model.setValue("entrypurorg", orgID, i);
            // 设置默认行类型
            model.setValue("linetype", lineTypeId, i);
        }
    }

    /**
     * For rows added to "billentry": totals are recomputed, each new row gets the header org as
     * purchasing org, and rows with no line type get the business type's default. Other entries
     * are ignored, and the whole method is skipped when no org is set after totals are done.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // An add event that carries no rows has nothing to default.
        if (rowDataEntities == null || rowDataEntities.length < 1) {
            return;
        }
        // 分录新增行处理
        if ("billentry".equals(entryName)) {
            // 计算汇总金额
            this.calcTotalAllAmount(rowDataEntities);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
            // Totals have already been refreshed above, so a missing org only skips the per-row
            // defaults.
            if (org == null) {
                return;
            }
            // 组织ID
            Long orgId = (Long) org.getPkValue();
            Long bizTypeId = null;
            if (bizType != null) {
                bizTypeId = (Long) bizType.getPkValue();
            }
            // 取业务类型默认行类型
            Long lineTypeId = BizTypeHelper.getDefaultLineType(bizTypeId);
            // 设置采购组织默认值
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                this.getModel().setValue("entrypurorg", orgId, rowIndex);
                // 当行类型为空时，取业务类型默认行类型
                DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
                if (lineType == null) {
                    // 停止联动
                    this.getPageCache().put("stopChange", "true");
                    // The line type is written with "stopChange" set, so propertyChanged returns
                    // early and changeLineType does not prompt about clearing the material of a
                    // row that was just added.
                    this.getModel().setValue("linetype", lineTypeId, rowIndex);
                    this.getPageCache().put("stopChange", "false");
                }
            }
        }
    }

    /**
     * Deleting a "billentry" row recomputes the header totals from the remaining rows; rows of
     * other entries are ignored.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        // 分录删除行处理
        if ("billentry".equals(entryName)) {
            // 计算汇总金额
            this.calcTotalAmount();
        }
    }

    /**
     * Central change handler: it returns at once while "stopChange" is "true" or while the bill is
     * being created from a source bill or imported, then walks each change in the change set and
     * dispatches on the field name. A change whose value is not really different is dropped before
     * dispatch, so handlers never run for no-op edits. Most handlers write more fields, which
     * re-enters this method for those fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 停止
        String stopChange = this.getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }
        // 处理引单
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        // 处理导入
        if (BillImportHelper.isImport(billcretype)) {
            return;
        }
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // One property change can cover several rows (for example a column fill), so each
        // ChangeData is handled with its own row index.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // 值未变化处理
            if (newValue == null && oldValue == null) {
                continue;
            }
            // Equal objects mean no real change; a null new value with a non-null old value still
            // goes on, since clearing a field is a change.
            if (newValue != null && newValue.equals(oldValue)) {
                continue;
            }
            // Two lookup values with the same primary key are the same record even if loaded as
            // different objects, so they count as unchanged.
            if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                    && ((DynamicObject) oldValue).getPkValue()
                            .equals(((DynamicObject) newValue).getPkValue())) {
                continue;
            }
            // BigDecimal.equals also compares scale, so 1.0 and 1.00 differ by equals; compareTo
            // treats them as equal and the change is skipped.
            if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                    && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                continue;
            }
            // Each case reacts to one field; cases that share behaviour are stacked, and the
            // "istax" case deliberately has no break so a passed tax-flag change also recomputes
            // the whole bill like the exchange-rate fields.
            switch (fieldName) {
                // 业务类型变更处理
                case "biztype":
                    this.changeBizType(oldValue, newValue);
                    break;
                // 供应商变更触发
                case "supplier":
                    this.changeSupplier(newValue);
                    break;
                // 供货方变更触发
                case "providersupplier":
                    this.changeProviderSupplier(newValue);
                    break;
                // 单据类型处理
                case "billtype":
                    this.changeBillType(newValue);
                    break;
                // 结算币别
                case "settlecurrency":
                    this.changeSettleCurrency(oldValue, newValue);
                    // 设置折扣率小数位数
                    this.setDiscountRateScale(newValue);
                    break;
                // 是否含税联动
                case "istax":
                    boolean isTax = this.checkAllIsCompliance(oldValue, newValue);
                    // If a row's discount would exceed its price under the new tax setting,
                    // checkAllIsCompliance has already put the old tax flag back, so neither the
                    // editable columns nor the amounts change.
                    if (!isTax) {
                        break;
                    }
                    this.setPriceAndPriceAndTaxEnable();
                    // 继续重算整单金额
                case "exchangerate":
                // Exchange rate, exchange type, or an accepted tax-flag switch all recompute every
                // row's amounts and the header totals through calAllAmount.
                case "exchangetype":
                    // 整单金额重算
                    this.calAllAmount();
                    break;
                // 物料变更处理
                case "material":
                    this.changeMaterial(oldValue, newValue, rowIndex);
                    break;
                // 辅助数量联动基本数量、计价数量
                case "auxqty":
                    this.changeAuxQty(newValue, rowIndex);
                    break;
                // 数量联动基本单位、基本数量、辅助数量
                case "qty":
                    this.changeQty(newValue, rowIndex);
                    break;
                // 计价单位变化
                case "unit":
                    this.changeUnit(newValue, rowIndex);
                    break;
                // 单价
                // 含税单价
                case "price":
                case "priceandtax":
                    // 折扣方式为单位折扣额或折扣额时，单位折扣(率)不能大于单价，含税时比较含税单价
                    boolean isCompliance = this.checkIsCompliance(fieldName, newValue, oldValue, rowIndex);
                    if (isCompliance) {
                        // 计算
                        this.calAmount(rowIndex);
                    }
                    break;
                // 切换税率联动
                case "taxrateid":
                    this.changeTaxRateID(newValue, rowIndex);
                    break;
                // 税率变化
                case "taxrate":
                    // 计算
                    this.calAmount(rowIndex);
                    break;
                // 折扣方式、折扣率变化
                case "discounttype":
                case "discountrate":
                    // 校验折扣方式条件，不满足时回退字段
                    this.changeDiscountField(fieldName, oldValue, newValue, rowIndex);
                    break;
                // 折扣额变化
                case "discountamount":
                    // 折扣额变化
                    if (!changeDiscountAmountInfo(oldValue, rowIndex)) {
                        break;
                    }
                    // 根据折扣额计算折扣率
                    this.calAmount(rowIndex, Boolean.TRUE);
                    break;
                // 变更类型改变
                case "entrychangetype":
                    this.changeEntryChangeType(newValue, rowIndex);
                    break;
                // 行类型
                case "linetype":
                    // 采购订单类单据不处理行类型切换
                    String entityId = this.getView().getEntityId();
                    // On these three order forms switching the line type leaves the row's material
                    // alone and shows no prompt.
                    if ("pm_xpurorderbill".equals(entityId) || "pm_xspurorderbill".equals(entityId)
                            || "pm_purorderbill".equals(entityId)) {
                        break;
                    }
                    // 切换行类型时确认是否清除当前分录物料
                    this.changeLineType(oldValue,newValue,rowIndex);
                // The "linetype" case falls through to here, so after changeLineType nothing more
                // is done.
                default:
                    break;
            }
        }
    }

    /**
     * 行类型变化处理：清空时回退原值；非来源单据生成的行，确认是否清除当前分录物料
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        // Clearing the line type is not allowed: the old id is written back with "stopChange" set
        // so the restore itself does not re-enter this method.
        if (oldValue != null && newValue == null) {
            // 停止联动
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
            this.getPageCache().put("stopChange", "false");
            return;
        }
        // Rows that carry a source bill id or source entry id (non-null and non-zero) came from
        // another bill, so their material is kept and no prompt is shown.
        Long srcBillId = (Long) this.getModel().getValue("srcbillid", rowIndex);
        Long srcBillEntryId = (Long) this.getModel().getValue("srcbillentryid", rowIndex);
        if ((srcBillId != null && !srcBillId.equals(0L))
                || (srcBillEntryId != null && !srcBillEntryId.equals(0L))) {
            return;
        }
        // 弹出确认框提示切换“行类型”将清除当前分录物料信息，是否切换？
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
        // The row index is passed as the confirm's custom value; confirmCallBack parses it back to
        // know which row to clear or restore. The dialog does not block, so the new line type
        // stays in the model until the user answers.
        this.getView().showConfirm(ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？",
                "BillTplPlugin_32", "scmc-pm-formplugin"), "", MessageBoxOptions.YesNo,
                ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
        // The old line type id is cached after the dialog is requested, before any answer can
        // arrive, so a "No" can restore it; a null old value is cached as null.
        this.getView().getPageCache().put(CACHE_LINETYPE,
                oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
    }

    /**
     * Narrows the list shown by each lookup according to the bill's current state, or cancels the
     * lookup with a tip when a field it depends on is empty. Except for "org", a purchasing
     * organization must be set, and except for "org" and "billtype", a bill type must be set;
     * after these checks billTypeId is non-null for the remaining fields. Entry-level lookups use
     * the grid's current row for material, base unit and line type.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formId = this.getView().getEntityId();
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        // 当前行索引
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        // Material, its master and the line type are read from the current entry row even for
        // header lookups; they are used only by the entry cases below.
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        // 物料主数据
        DynamicObject masterMaterial = material == null ? null : material.getDynamicObject("masterid");
        // 行类型
        DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
        Long billTypeId = null;
        // The organization lookup itself needs no prior selection; any other lookup is cancelled
        // while no org is set.
        if (!"org".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org == null) {
                // 请选择采购组织。
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择采购组织。", "BillTplPlugin_25", "scmc-pm-formplugin"));
                e.setCancel(true);
                return;
            }
            // The bill-type lookup is exempt from the bill-type check; billTypeId stays null for
            // "org" and "billtype".
            if (!"billtype".equals(fieldKey)) {
                if (billType == null) {
                    // 请选择单据类型。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择单据类型。", "BillTplPlugin_10", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // 单据类型ID
                billTypeId = (Long) billType.getPkValue();
            }
        }
        switch (fieldKey) {
            // 业务类型过滤
            case "biztype":
                // 单据类型必填
                if (billTypeId != null) {
                    // Offers only the business types configured for this form and bill type; a
                    // null list leaves the lookup unfiltered.
                    List<Long> bizTypeIds =
                            BizTypeHelper.getAllBizTypes(formId, billTypeId, "pm_billtypeparameter");
                    if (bizTypeIds != null) {
                        QFilter q1 = new QFilter("id", "in", bizTypeIds);
                        showParameter.getListFilterParameter().getQFilters().add(q1);
                    }
                }
                break;
            // 行类型
            case "linetype":
                if (bizType == null) {
                    // 请选择业务类型。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择业务类型。", "BillTplPlugin_28", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Line types are restricted to those allowed for the chosen business type; without
                // a business type the lookup is cancelled.
                List<Long> allLineTypes = BizTypeHelper.getAllLineTypes((Long) bizType.getPkValue());
                if (allLineTypes != null) {
                    QFilter filter = new QFilter("id", "in", allLineTypes);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            // 供应商
            case "supplier":
                if (bizType == null) {
                    // 请选择业务类型。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择业务类型。", "BillTplPlugin_28", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // vmi业务，只能选择启用vmi的供应商
                Long bizTypeID = (Long) bizType.getPkValue();
                // For a VMI business type only suppliers with "enablevmi" equal to "1" are listed,
                // on top of the purchase-role filter from getSupplierFilter.
                if (BizCategoryHelper.isVMI(bizTypeID)) {
                    QFilter qFilter = new QFilter("enablevmi", "=", "1");
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                QFilter supplierFilter = this.getSupplierFilter(fieldKey);
                if (supplierFilter != null) {
                    showParameter.getListFilterParameter().getQFilters().add(supplierFilter);
                }
                break;
            // 供货方、开票方、收货方
            case "providersupplier":
            case "invoicesupplier":
            case "receivesupplier":
                if (bizType == null) {
                    // 请选择业务类型。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择业务类型。", "BillTplPlugin_28", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Delivery, invoicing and receiving parties require the ordering supplier first,
                // as well as a business type; each then gets the VMI filter if applicable and its
                // own role filter.
                if (supplier == null) {
                    // 请选择订货供应商。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货供应商。", "BillTplPlugin_9", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // vmi业务，只能选择启用vmi的供应商
                bizTypeID = (Long) bizType.getPkValue();
                if (BizCategoryHelper.isVMI(bizTypeID)) {
                    QFilter qFilter = new QFilter("enablevmi", "=", "1");
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                supplierFilter = this.getSupplierFilter(fieldKey);
                if (supplierFilter != null) {
                    showParameter.getListFilterParameter().getQFilters().add(supplierFilter);
                }
                break;
            // 联系人
            case "linkman":
                // The contact list is limited to the supplier's own contacts: its supplier id must
                // match and the id must be among the supplier's contact rows not flagged invalid.
                // A supplier with key 0 is treated as no supplier. If every contact is invalid the
                // id list is empty and the filter matches nothing.
                if (supplier != null && (Long) supplier.getPkValue() != 0) {
                    DynamicObjectCollection supperlinkmans =
                            supplier.getDynamicObjectCollection("entry_linkman");
                    List<Long> supperlinkManIds = new ArrayList<Long>();
                    for (DynamicObject linkMan : supperlinkmans) {
                        boolean invalid = linkMan.getBoolean(LM_INVALID);
                        if (!invalid) {
                            supperlinkManIds.add((Long) linkMan.getPkValue());
                        }
                    }
                    QFilter suplmFilter = new QFilter(PROP_SUPPLIERID, "=", supplier.getPkValue());
                    QFilter lmids = new QFilter("id", "in", supperlinkManIds);
                    showParameter.getListFilterParameter().getQFilters()
                            .add(suplmFilter.and(lmids));
                } else {
                    // 请选择订货供应商。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择订货供应商。", "BillTplPlugin_9", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
            // 供货联系人
            case "providerlinkman":
                DynamicObject providerSupplier = (DynamicObject) model.getValue("providersupplier");
                // Same contact filtering as for "linkman", but driven by the delivery supplier,
                // with its own missing-value tip.
                if (providerSupplier != null && (Long) providerSupplier.getPkValue() != 0) {
                    DynamicObjectCollection linkmans =
                            providerSupplier.getDynamicObjectCollection("entry_linkman");
                    List<Long> linkManIds = new ArrayList<Long>();
                    for (DynamicObject linkMan : linkmans) {
                        boolean invalid = linkMan.getBoolean(LM_INVALID);
                        if (!invalid) {
                            linkManIds.add((Long) linkMan.getPkValue());
                        }
                    }
                    QFilter supFilter = new QFilter(PROP_SUPPLIERID, "=", providerSupplier.getPkValue());
                    QFilter ids = new QFilter("id", "in", linkManIds);
                    showParameter.getListFilterParameter().getQFilters().add(supFilter.and(ids));
                } else {
                    // 请选择供货供应商。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择供货供应商。", "BillTplPlugin_24", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                break;
            // 物料
            case "material":
                // Material choice depends on the row's line type; MaterialHelper builds filters
                // from bill type, business type, line type and form id, and the final true marks
                // the material lookup as opposed to the master-data lookup below.
                if (lineType == null) {
                    // 请选择行类型。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择行类型。", "BillTplPlugin_30", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                Long bizTypeId = bizType == null ? null : (Long) bizType.getPkValue();
                Long lineTypeId = (Long) lineType.getPkValue();
                // 获取需要过滤的条件
                List<QFilter> qFilterByLineType =
                        MaterialHelper.getQFilterByLineType(billTypeId, bizTypeId, lineTypeId, formId, true);
                // A null filter list from the helper adds nothing, so the lookup stays unfiltered
                // in that case.
                if (qFilterByLineType != null) {
                    showParameter.getListFilterParameter().getQFilters()
                            .addAll(qFilterByLineType);
                }
                break;
            // 物料主数据
            case "materialmasterid":
                if (lineType == null) {
                    // 请选择行类型。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择行类型。", "BillTplPlugin_30", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Unlike the material case, the business type id is read directly here, which
                // assumes a business type is set when the master-data lookup opens.
                bizTypeId = (Long) bizType.getPkValue();
                lineTypeId = (Long) lineType.getPkValue();
                // 获取需要过滤的条件
                qFilterByLineType =
                        MaterialHelper.getQFilterByLineType(billTypeId, bizTypeId, lineTypeId, formId, false);
                if (qFilterByLineType != null) {
                    showParameter.getListFilterParameter().getQFilters()
                            .addAll(qFilterByLineType);
                }
                break;
            // 计价单位
            case "unit":
                if (masterMaterial == null) {
                    // 请选择物料信息。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择物料信息。", "BillTplPlugin_12", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    break;
                }
                // 采购计价单位要取得物料基本单位的辅助计量单位
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
                // Pricing units are limited to the assist units that BaseDataServiceHelper returns
                // for the material master and its base unit; a row without base unit passes 0 as
                // the source unit id.
                long srcmuId = baseUnit == null ? 0 : (Long) baseUnit.getPkValue();
                Long masterMaterialId = (Long) masterMaterial.getPkValue();
                // The unit lookup needs a material on the current row; without one it is cancelled
                // with a tip and the switch is left by break rather than return.
                List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
                QFilter qFilter = new QFilter("id", "in", unitIds);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            // 物料版本
            case "materialversion":
                if (masterMaterial == null) {
                    // 请选择物料信息。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择物料信息。", "BillTplPlugin_12", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    break;
                }
                masterMaterialId = (Long) masterMaterial.getPkValue();
                // Material versions are listed only for the row material's master record.
                qFilter = new QFilter("material", "=", masterMaterialId);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            // 税率按业务日期过滤有效期
            case "taxrateid":
                Date bizTime = (Date) model.getValue("biztime");
                // A tax rate is valid at the business time when activedate is not later than it
                // and expdate is either empty or strictly later; a rate whose expdate equals the
                // business time is excluded.
                QFilter activeQfilter = new QFilter("activedate", "<=", bizTime);
                QFilter expQfilter = new QFilter("expdate", ">", bizTime);
                // 失效日期为空也算有效
                expQfilter = QFilter.isNull("expdate").or(expQfilter);
                // Combined condition: (expdate is null OR expdate > biztime) AND activedate <=
                // biztime.
                qFilter = expQfilter.and(activeQfilter);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            // 开票业务类型
            case "invoicebiztype":
                // 开票业务类型：按当前应用所属云过滤，且已启用
                String appNmuber = this.getModel().getDataEntityType().getAppId();
                // The form's app id leads to its cloud; invoice business types are limited to
                // enabled ones whose multi-business list includes that cloud number. If the app
                // metadata is not found, no filter is added.
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNmuber);
                if (appInfo != null) {
                    String bizCloudNumber = appInfo.getCloudNum();
                    QFilter appIdQFilter = new QFilter("mulbiz.fbasedataid.number", "=", bizCloudNumber);
                    QFilter enableQFilter = new QFilter("enable", "=", "1");
                    showParameter.getListFilterParameter().getQFilters()
                            .add(appIdQFilter.and(enableQFilter));
                }
                break;
        }
    }

    /**
     * After a material lookup, rows filled by a multi-selection beyond the current row receive the
     * current row's line type, since the platform fills consecutive rows starting at the current
     * one.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // 物料控件
        if ("material".equals(key)) {
            // 当前第几行
            int currentRowIndex = e.getCurrentRowIndex();
            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            // 填充行类型值
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", currentRowIndex);
            Long lineTypeID = lineType == null ? null : (Long) lineType.getPkValue();
            // 多选物料时，为后续各行填充当前行的行类型
            if (listSelectedRowCollection.size() > 1) {
                // Selection index i lands on row currentRowIndex + i; with the current row 2 and
                // three materials picked, rows 3 and 4 get the line type of row 2.
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    // Writing with "stopChange" set keeps changeLineType from prompting to clear
                    // material on rows that are being filled with material at the same time.
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue("linetype", lineTypeID, (i + currentRowIndex));
                    this.getPageCache().put("stopChange", "false");
                }
            }
        }
    }

    /**
     * Guards the "discountamount" operation before it runs: it cancels without a settlement
     * currency or without any non-gift row whose amountandtax plus discountamount is positive.
     * When the bill is in back-calculation mode (inputamount set) the method returns without
     * cancelling, and afterDoOperation then shows nothing.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "discountamount":
                // 含税金额反算，不能操作
                if (this.isBackCalculate()) {
                    return;
                }
                // A settlement currency is required because afterDoOperation passes its key to the
                // popup and closedCallBack takes its amount precision for rounding.
                DynamicObject settleCurrency =
                        (DynamicObject) this.getModel().getValue("settlecurrency");
                if (settleCurrency == null) {
                    // 请录入结算币。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请录入结算币。", "BillTplPlugin_33", "scmc-pm-formplugin"));
                    e.setCancel(true);
                    return;
                }
                int rowCount = this.getModel().getEntryRowCount("billentry");
                Boolean isHasRow = Boolean.FALSE;
                // The search stops at the first qualifying row; a row with price 0 and no prior
                // discount sums to 0 and does not qualify, nor does any gift row.
                for (int i = 0; i < rowCount; i++) {
                    BigDecimal discountAmount =
                            (BigDecimal) this.getModel().getValue("discountamount", i);
                    BigDecimal amountAndTax =
                            (BigDecimal) this.getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                    if (!isPresent && amountAndTax.add(discountAmount).compareTo(BigDecimal.ZERO) > 0) {
                        isHasRow = Boolean.TRUE;
                        break;
                    }
                }
                // 如果非赠品明细行的“价税合计+折扣额”都为0，则不允许录入总折扣额
                if (!isHasRow) {
                    // 赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。", "BillTplPlugin_34",
                                    "scmc-pm-formplugin"));
                    // Cancelling here stops the operation, so afterDoOperation does not open the
                    // discount form.
                    e.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * Once the "discountamount" operation has run, opens the "pm_discountamount" form modally,
     * passing the settlement currency key, and registers a close callback with the same id so
     * closedCallBack receives the entered total.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        FormShowParameter formShowParameter;
        Map<String, Object> customParams;
        switch (key) {
            case "discountamount":
                // 含税金额反算，不能操作
                if (this.isBackCalculate()) {
                    return;
                }
                // 显示输入框
                formShowParameter = new FormShowParameter();
                // beforeDoOperation has cancelled the operation when the settlement currency is
                // empty, so getPkValue below has a currency to read.
                formShowParameter.setFormId("pm_discountamount");
                customParams = new HashMap<>(8);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject settleCurrency =
                        (DynamicObject) this.getModel().getValue("settlecurrency");
                // The currency key is handed to the popup as a custom parameter under "currency".
                customParams.put("currency", settleCurrency.getPkValue());
                formShowParameter.setCustomParams(customParams);
                // The action id "pm_discountamount" is what closedCallBack switches on when the
                // popup closes.
                formShowParameter
                        .setCloseCallBack(new CloseCallBack(this, "pm_discountamount"));
                this.getView().showForm(formShowParameter);
                break;
        }

    }

    /**
     * Spreads a total discount returned by the discount popup over the entry rows. After
     * validating the total, it resets the discount type on rows that can take a discount, then
     * gives each non-gift row with positive amountandtax a share proportional to its amountandtax,
     * rounded to the settlement currency's amount precision, with the last row taking what
     * remains. Each row's share is capped at its amountandtax; any leftover is then pushed onto
     * rows from the last one backwards. Setting discountamount runs propertyChanged for that row,
     * which recomputes its amounts.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "pm_discountamount":
                if (returnData == null) {
                    return;
                }
                // The popup returns a map; a missing or empty map or no "discountamount" entry
                // means nothing to apply.
                Map<String, Object> discountMap = (Map<String, Object>) returnData;
                if (discountMap == null || discountMap.isEmpty()
                        || discountMap.get("discountamount") == null) {
                    return;
                }
                // 获取录入的总折扣额
                BigDecimal totalDiscountAmount =
                        new BigDecimal(discountMap.get("discountamount").toString());
                // 用来分摊的折扣额
                BigDecimal remainDiscountAmount =
                        new BigDecimal(discountMap.get("discountamount").toString());
                // 结算币的金额精度
                DynamicObject settleCurrency =
                        (DynamicObject) this.getModel().getValue("settlecurrency");
                // With no settlement currency the shares are rounded to 10 decimal places instead
                // of the currency's amount precision.
                int settleAmtPrecision =
                        settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
                // 获取折扣额和价税合计可以用来分摊的总金额
                BigDecimal allAmountAndTaxAndDiscount = BigDecimal.ZERO;
                // 明细行行数
                int rowCount = this.getModel().getEntryRowCount("billentry");
                // The ceiling for the total is the sum of amountandtax plus current discountamount
                // over non-gift rows, that is the rows' value before any discount.
                for (int i = 0; i < rowCount; i++) {
                    BigDecimal discountAmount =
                            (BigDecimal) this.getModel().getValue("discountamount", i);
                    BigDecimal amountAndTax =
                            (BigDecimal) this.getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                    if (!isPresent) {
                        allAmountAndTaxAndDiscount =
                                allAmountAndTaxAndDiscount.add(discountAmount).add(amountAndTax);
                    }
                }
                // 总折扣额必须大于0且不超过可分摊的总金额
                if (totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0
                        || totalDiscountAmount.compareTo(allAmountAndTaxAndDiscount) > 0) {
                    // A total of zero or less, or above that ceiling, is refused with a tip and
                    // nothing on the bill changes.
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "整单“价格合计+折扣额”大于0时，总折扣额必须大于0且小于等于整单“价格合计+折扣额”（赠品除外）",
                            "BillTplPlugin_35", "scmc-pm-formplugin"));
                    return;
                }
                // 清空可分摊行的折扣方式
                for (int i = 0; i < rowCount; i++) {
                    // Rows that will share the discount have their discount type set to none
                    // first; each setValue goes through propertyChanged, so the row's discount
                    // handling and amounts are recalculated before the sums below are taken.
                    BigDecimal discountAmount =
                            (BigDecimal) this.getModel().getValue("discountamount", i);
                    BigDecimal amountAndTax =
                            (BigDecimal) this.getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                    if (!isPresent && discountAmount.add(amountAndTax).compareTo(BigDecimal.ZERO) > 0) {
                        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                    }
                }
                // 可以用来分摊的行的价税合计的总和
                BigDecimal allAmountAndTax = BigDecimal.ZERO;
                // 可以用来分摊的明细行的索引
                List<Integer> allDistRows = new ArrayList<>(16);
                // 可以分摊的明细行：赠品/价税合计等于0的明细行不分摊
                for (int i = 0; i < rowCount; i++) {
                    // Rows that receive a share are non-gift rows whose amountandtax, read after
                    // the reset above, is greater than zero; their indexes and the sum of their
                    // amountandtax drive the proportions.
                    BigDecimal amountAndTax = (BigDecimal) this.getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                    if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                        allAmountAndTax = allAmountAndTax.add(amountAndTax);
                        allDistRows.add(i);
                    }
                }
                // 没有可以分摊的行，例如所有行都是赠品，则提示
                if (allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
                    // If no row has positive amountandtax after the reset, the total cannot be
                    // placed and a tip is shown.
                    this.getView().showTipNotification(
                            ResManager.loadKDString("赠品或“价税合计+折扣额”为0时，不允许录入总折扣额。", "BillTplPlugin_34",
                                    "scmc-pm-formplugin"));
                    return;
                }
                // 按价税合计比例分摊折扣额，最后一行取剩余折扣额
                for (int i = 0; i < allDistRows.size(); i++) {
                    // Rows are handled in grid order; only the last row in the list takes the
                    // remainder, so rounding differences end up there.
                    int rowIndex = allDistRows.get(i);
                    BigDecimal amountAndTax =
                            (BigDecimal) this.getModel().getValue("amountandtax", rowIndex);
                    BigDecimal rowDistAmount = BigDecimal.ZERO;
                    // 最后一行则折扣额等于分配剩余
                    if (i == allDistRows.size() - 1) {
                        // Example with precision 2, total 2.00 and three rows of amountandtax 1:
                        // rows one and two get 2×1/3 = 0.67 each, leaving 0.66 for the last row.
                        rowDistAmount = remainDiscountAmount;
                    } else {
                        // Share = total × row amountandtax / sum of amountandtax, divided to the
                        // amount precision with rounding mode 4, which is BigDecimal's HALF_UP;
                        // with total 30 and rows of 100 and 200, the first row gets 10.00.
                        rowDistAmount =
                                totalDiscountAmount.multiply(amountAndTax)
                                        .divide(allAmountAndTax, settleAmtPrecision, 4);
                    }
                    // 拆分出的折扣额大于价税合计，则设置为价税合计
                    if (rowDistAmount.compareTo(amountAndTax) > 0) {
                        // A share above the row's own amountandtax is cut to that amount, and the
                        // surplus stays in the remainder for the backward pass.
                        rowDistAmount = amountAndTax;
                    }
                    // The remainder drops by what this row actually received, the capped value
                    // when the cap applied.
                    remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
                    // 设置拆分行的折扣类型：折扣额
                    this.getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(),
                            rowIndex);
                    // 设置拆分行的折扣额
                    this.getModel().setValue("discountamount", rowDistAmount, rowIndex);
                }
                // 处理剩余未分摊的折扣额
                if (remainDiscountAmount.compareTo(BigDecimal.ZERO) > 0
                        && !allDistRows.isEmpty()) {
                    // 倒序处理分摊
                    for (int i = allDistRows.size() - 1; i >= 0; i--) {
                        // Backward pass from the last share-taking row; it stops once the
                        // remainder reaches exactly zero.
                        Integer rowIndex = allDistRows.get(i);
                        if (remainDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
                            break;
                        }
                        BigDecimal amountAndTax = (BigDecimal) this.getModel()
                                .getValue("amountandtax", rowIndex.intValue());
                        BigDecimal rowDistAmount = (BigDecimal) this.getModel()
                                .getValue("discountamount", rowIndex.intValue());
                        // 价税合计为0的行，不处理
                        if (amountAndTax.compareTo(BigDecimal.ZERO) != 0) {
                            // 剩余均摊折扣额小于当前行的价税合计，则折扣额=旧折扣额+剩余均摊折扣额，剩余均摊折扣额=0，退出
                            if (remainDiscountAmount.compareTo(amountAndTax) < 0) {
                                // When the remainder fits under the row's current amountandtax it
                                // is added to the row's discount in full and the pass ends at the
                                // next check.
                                this.getModel().setValue("discountamount",
                                        rowDistAmount.add(remainDiscountAmount), rowIndex.intValue());
                                remainDiscountAmount = BigDecimal.ZERO;
                                // 剩余均摊折扣额大于等于当前行的价税合计总和，则折扣额=旧折扣额+价税合计，继续处理均摊下一行处理
                            } else {
                                // Otherwise the row absorbs as much as its current amountandtax
                                // and the rest carries on to the previous row; amountandtax and
                                // discountamount are re-read from the model because the writes
                                // above may have changed them.
                                remainDiscountAmount = remainDiscountAmount.subtract(amountAndTax);
                                this.getModel().setValue("discountamount",
                                        rowDistAmount.add(amountAndTax), rowIndex.intValue());
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 计算汇总金额
     * 
     * @param rowDataEntities
     */
    public void calcTotalAllAmount(RowDataEntity[] rowDataEntities) {
        // Delegates to calcTotalAmount; the header totals are recomputed from all rows rather than
        // from the added rows passed in.
        this.calcTotalAmount();
    }

    /**
     * 计算汇总金额
     */
    private void calcTotalAmount() {
        IDataModel model = this.getModel();
        // AmountHelper returns header field names mapped to totals over the entry rows; each is
        // written through the model so the header shows them.
        for (Map.Entry<String, BigDecimal> entry : AmountHelper
                .calcTotalAmount(model.getDataEntity(true)).entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 校验是否满足折扣方式条件
     * 
     * @param fieldName
     * @param newValue
     * @param oldValue
     * @param rowIndex 行索引
     * @return
     */
    private boolean checkIsCompliance(String fieldName, Object newValue, Object oldValue, int rowIndex) {
        // Validates a price or priceandtax edit against the row's discount when the discount type
        // is unit discount or fixed discount: discountrate may not exceed priceandtax when the
        // bill includes tax, or price when it does not. On failure it shows the matching tip and
        // writes the old value back under "stopChange", and returns false so propertyChanged skips
        // recalculation. Other discount types pass unchecked.
        IDataModel model = this.getModel();
        String discountType = (String) model.getValue("discounttype", rowIndex);
        boolean isCompliance = true;
        // 折扣方式为单位折扣额或折扣额时，单位折扣(率)不能大于单价，含税时比较含税单价
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            // Example: tax excluded, unit discount of 12 and a new price of 10 fails, and the
            // price returns to its old value; a discount of 10 against a price of 10 passes
            // because largeThan is strict.
            boolean isTax = (boolean) model.getValue("istax");
            BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
            BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
            BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
            // 含税时比较含税单价，否则比较单价
            if (isTax && BigDecimalUtil.largeThan(discountRate, priceAndTax)) {
                isCompliance = false;
                if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                    // 折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。",
                                    "BillTplPlugin_19", "scmc-pm-formplugin"));
                } else {
                    // 折扣方式为折扣额时，单位折扣(率)不能大于含税单价。
                    this.getView().showTipNotification(ResManager
                            .loadKDString("折扣方式为折扣额时，单位折扣(率)不能大于含税单价。", "BillTplPlugin_6", "scmc-pm-formplugin"));
                }
            } else if (!isTax && BigDecimalUtil.largeThan(discountRate, price)) {
                isCompliance = false;
                if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                    // 折扣方式为“单位折扣额”时，单位折扣(率)须小于单价。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)须小于单价。",
                                    "BillTplPlugin_31", "scmc-pm-formplugin"));
                } else {
                    // 折扣方式为折扣额时，单位折扣(率)不能大于单价。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("折扣方式为折扣额时，单位折扣(率)不能大于单价。", "BillTplPlugin_5",
                                    "scmc-pm-formplugin"));
                }
            }
            // 不满足折扣方式时回退字段值
            if (!isCompliance) {
                // 停止联动
                this.getPageCache().put("stopChange", "true");
                // Restoring under "stopChange" keeps the restored value from running this check
                // and the recalculation a second time.
                model.setValue(fieldName, oldValue, rowIndex);
                this.getPageCache().put("stopChange", "false");
            }
        }
        return isCompliance;
    }

    /**
     * 校验整单是否满足折扣方式条件
     *
     * @return
     */
    private boolean checkAllIsCompliance(Object oldValue, Object newValue) {
        // 含税金额反算不处理
        if (this.isBackCalculate()) {
            // In back-calculation mode discounts are not checked against prices, so the tax-flag
            // change is accepted.
            return true;
        }
        // Turning tax on passes without checks; the rows are checked against the tax-excluded
        // price when the flag is turned off or set to a non-Boolean value.
        if (newValue instanceof Boolean && (boolean) newValue) {
            return true;
        }
        IDataModel model = this.getModel();
        // Every row with unit or fixed discount is compared with its price; the first row whose
        // discountrate is above price ends the check.
        int rowCount = model.getEntryRowCount("billentry");
        // 折扣方式为单位折扣额或折扣额时，校验单位折扣(率)不能大于单价
        for (int i = 0; i < rowCount; i++) {
            String discountType = (String) model.getValue("discounttype", i);
            if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                    || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", i);
                // 单价
                BigDecimal price = (BigDecimal) model.getValue("price", i);
                // Example: a row with fixed discount 8 and price 7 makes switching tax off fail,
                // though the row's priceandtax may be above 8.
                if (BigDecimalUtil.largeThan(discountRate, price)) {
                    // 停止联动，回退是否含税
                    this.getPageCache().put("stopChange", "true");
                    // The tax flag goes back to its old value with "stopChange" set, so
                    // propertyChanged does not run this check or recalculate for the restore.
                    model.setValue("istax", oldValue);
                    this.getPageCache().put("stopChange", "false");
                    if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                        // 折扣方式为“单位折扣额”时，单位折扣(率)须小于单价。
                        this.getView().showTipNotification(
                                ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)须小于单价。",
                                        "BillTplPlugin_31", "scmc-pm-formplugin"));
                    } else {
                        // 折扣方式为折扣额时，单位折扣(率)不能大于单价。
                        this.getView().showTipNotification(
                                ResManager.loadKDString("折扣方式为折扣额时，单位折扣(率)不能大于单价。", "BillTplPlugin_5",
                                        "scmc-pm-formplugin"));
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 供应商字段变化时数据默认设置
     * 
     * @param newValue
     */
    private void changeSupplier(Object newValue) {
        // Fills header defaults from the newly chosen supplier; a non-DynamicObject value (a
        // cleared supplier) is passed to the helpers as null. These writes are not muted, so each
        // re-enters propertyChanged: the delivery supplier fills its contact and address, and a
        // changed settlement currency triggers recalculation.
        DynamicObject supplier = newValue instanceof DynamicObject ? (DynamicObject) newValue : null;
        IDataModel bill = this.getModel();
        // 默认值
        Object invoiceBizType = bill.getValue("invoicebiztype");
        // The invoice business type is derived from the supplier and the form's app only when the
        // bill has none yet; a value already chosen is kept.
        if (invoiceBizType == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            // 开票业务类型
            DynamicObject invoiceType = SupplierHelper.getInvoiceType(supplier, appId);
            if (invoiceType != null) {
                bill.setValue("invoicebiztype", invoiceType);
            }
        }
        // 供货方
        bill.setValue("providersupplier",
                SupplierHelper.getOtherSupplierId(supplier, "deliversupplierid"));
        // 开票方
        bill.setValue("invoicesupplier",
                SupplierHelper.getOtherSupplierId(supplier, "invoicesupplierid"));
        // 收货方
        bill.setValue("receivesupplier",
                SupplierHelper.getOtherSupplierId(supplier, "receivingsupplierid"));
        // 结算方式
        bill.setValue("settletype", SupplierHelper.getDefaultSettleTypeId(supplier));
        // 供应商默认联系人
        bill.setValue("linkman", SupplierHelper.getDefaultLinkManId(supplier));
        // 供应商默认地址（拼接成字符串）
        bill.setValue("address", SupplierHelper.getDefaultAddressString(supplier));
        // 结算币别
        DynamicObject settle = (DynamicObject) bill.getValue("settlecurrency");
        // When the page cache marks the bill as drawn ("isdraw" true) the settlement currency is
        // left as it came; otherwise it follows the supplier's default currency or, if the
        // supplier has none, the bill's local currency.
        if (!Boolean.parseBoolean(this.getPageCache().get("isdraw"))) {
            // 结算币别 | 调用公用接口获取
            DynamicObject supplierSettleCurrency = SupplierHelper.getDefaultSettleCurrency(supplier);
            // 供应商有默认结算币别
            if (supplierSettleCurrency != null) {
                // 记录结算币别是否变更
                if (settle != null && !settle.getPkValue().equals(supplierSettleCurrency.getPkValue())) {
                    // A page-cache mark "changeSupplier" = "1" records that the supplier switch
                    // replaced a different, non-empty settlement currency.
                    this.getPageCache().put("changeSupplier", "1");
                }
                bill.setValue("settlecurrency", supplierSettleCurrency.getPkValue());
            } else {
                // 供应商无默认结算币别，直接取单据本位币
                DynamicObject currency = (DynamicObject) bill.getValue("currency");
                // 记录结算币别是否变更
                if (settle != null && currency != null && !settle.getPkValue().equals(currency.getPkValue())) {
                    this.getPageCache().put("changeSupplier", "1");
                }
                // With no local currency either, the settlement currency is cleared.
                bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
            }
        }

    }

    /**
     * 供货供应商字段变化时数据默认设置
     * 
     * @param newValue
     */
    private void changeProviderSupplier(Object newValue) {
        // Defaults the delivery contact and address from the new delivery supplier; clearing the
        // supplier passes null to the helpers.
        IDataModel bill = this.getModel();
        DynamicObject providerSupplier = newValue instanceof DynamicObject ? (DynamicObject) newValue : null;
        // 供货方默认联系人
        bill.setValue("providerlinkman", SupplierHelper.getDefaultLinkManId(providerSupplier));
        // 供货方默认地址
        bill.setValue("provideraddress", SupplierHelper.getDefaultAddressString(providerSupplier));
    }

    /**
     * 当单据类型变化时，获取单据类型缺省业务类型
     * 
     * @param newValue
     */
    private void changeBillType(Object newValue) {
        // A new bill type sets its default business type from "pm_billtypeparameter"; that write
        // goes through propertyChanged and, if the business type actually changes, raises the
        // business-type confirm. Clearing the bill type leaves the business type as it is.
        if (newValue instanceof DynamicObject) {
            Long billTypeId = (Long) ((DynamicObject) newValue).getPkValue();
            String formId = this.getView().getEntityId();
            Long defaultBizType = BizTypeHelper.getDefaultBizType(formId, billTypeId, "pm_billtypeparameter");
            // The default may be null, which clears the business type.
            this.getModel().setValue("biztype", defaultBizType);
        }
    }

    /**
     * 当业务类型变化时，给出确认提示框（确认后清空供应商信息和物料分录）
     * 
     * @param oldValue
     * @param newValue
     */
    private void changeBizType(Object oldValue, Object newValue) {
        // Every real business-type change asks whether to clear supplier data and entry rows; the
        // new value stays in the model until confirmCallBack handles the answer.
        DynamicObject oldBizType = (DynamicObject) oldValue;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_BIZTYPE, this);
        String msg = ResManager.loadKDString("切换业务类型将清除当前单据的供应商和物料明细信息，是否切换？",
                "BillTplPlugin_29", "scmc-pm-formplugin");
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmTypes type = ConfirmTypes.Default;
        // The dialog is non-blocking; the answer arrives in confirmCallBack under CONFIRM_BIZTYPE.
        this.getView().showConfirm(msg, options, type, callBack);
        // The old business type id is cached so a "No" can restore it; a cleared old value caches
        // null.
        this.getView().getPageCache().put(CACHE_BIZTYPE,
                oldBizType == null ? null : oldBizType.getPkValue().toString());
    }

    /**
     * 物料变化时数据默认设置
     * 
     * @param newValue
     * @param rowIndex
     */
    private void changeMaterial(Object oldValue, Object newValue, int rowIndex) {
        // Resets every material-dependent field on the row under "stopChange", so none of these
        // writes triggers quantity, unit, discount or amount handlers; then fills master id, name,
        // units and tax rate from the new material and recomputes the header totals before
        // re-enabling change handling.
        IDataModel model = this.getModel();
        // 停止联动
        this.getPageCache().put("stopChange", "true");
        // 选择物料后需要清空物料相关的数据
        model.setValue("materialname", null, rowIndex);
        // Quantities, prices, discounts and amounts go to zero and lookups to null, so no figure
        // from the previous material survives on the row.
        model.setValue("materialmasterid", null, rowIndex);
        model.setValue("materialversion", null, rowIndex);
        // 辅助属性
        model.setValue("auxpty", null, rowIndex);
        // 计价单位
        model.setValue("unit", null, rowIndex);
        // 辅助单位
        model.setValue("auxunit", null, rowIndex);
        // 基本单位
        model.setValue("baseunit", null, rowIndex);
        // 计价数量/辅助数量/基本数量
        model.setValue("qty", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("auxqty", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("baseqty", BigDecimalUtil.ZERO, rowIndex);
        // 单价/含税单价
        model.setValue("price", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("priceandtax", BigDecimalUtil.ZERO, rowIndex);
        // 税率
        model.setValue("taxrateid", null, rowIndex);
        model.setValue("taxrate", BigDecimalUtil.ZERO, rowIndex);
        // 折扣方式
        model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
        // 折扣率
        model.setValue("discountrate", BigDecimalUtil.ZERO, rowIndex);
        // 折扣额
        model.setValue("discountamount", BigDecimalUtil.ZERO, rowIndex);
        // 赠品
        model.setValue("ispresent", null, rowIndex);
        // 金额
        model.setValue("amount", BigDecimalUtil.ZERO, rowIndex);
        // 税额
        model.setValue("taxamount", BigDecimalUtil.ZERO, rowIndex);
        // 价税合计
        model.setValue("amountandtax", BigDecimalUtil.ZERO, rowIndex);
        // 本位币金额
        model.setValue("curamount", BigDecimalUtil.ZERO, rowIndex);
        // 本位币税额
        model.setValue("curtaxamount", BigDecimalUtil.ZERO, rowIndex);
        // 本位币价税合计
        model.setValue("curamountandtax", BigDecimalUtil.ZERO, rowIndex);
        // A cleared material (non-DynamicObject new value) leaves the row reset and blanks the tax
        // fields.
        DynamicObject material =
                newValue instanceof DynamicObject ? (DynamicObject) newValue : null;
        if (material != null) {
            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null) {
                // 物料主数据
                model.setValue("materialmasterid", master.getPkValue(), rowIndex);
                // 物料名称
                if (master.getLocaleString("name") != null) {
                    model.setValue("materialname", master.getLocaleString("name").toString(), rowIndex);
                }
                // 判断是否是临时物料
                if (master.getBoolean("isdisposable")) {
                    // For a master flagged "isdisposable" the material name cell on this row is
                    // made editable, so a one-off material can be named by hand.
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "materialname");
                }
                // 默认辅助单位
                if (master.getDynamicObject("auxptyunit") != null) {
                    model.setValue("auxunit", master.getDynamicObject("auxptyunit").getPkValue(),
                            rowIndex);
                }
                // 默认基本单位
                if (master.getDynamicObject("baseunit") != null) {
                    model.setValue("baseunit", master.getDynamicObject("baseunit").getPkValue(), rowIndex);
                }
            }
            // 默认计价单位
            if (material.getDynamicObject("purchaseunit") != null) {
                // The pricing unit defaults to the material's purchase unit; base and auxiliary
                // units come from the master record.
                model.setValue("unit", material.getDynamicObject("purchaseunit").getPkValue(), rowIndex);
            }
            // 税率字段默认
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            // The default tax rate depends on the header supplier as well as the material; both
            // the rate record and its numeric "taxrate" are written.
            DynamicObject defaultTaxRate = MaterialHelper.getDefaultTaxRate(supplier, material);
            if (defaultTaxRate != null) {
                model.setValue("taxrateid", defaultTaxRate.getPkValue(), rowIndex);
                model.setValue("taxrate", defaultTaxRate.getBigDecimal("taxrate"), rowIndex);
            }
        } else {
            // 物料为空时，清空税率字段的值
            model.setValue("taxrateid", null, rowIndex);
            // Row amounts are not recalculated here because quantity and prices were set to zero
            // above; only the header totals are refreshed.
            model.setValue("taxrate", null, rowIndex);
        }
        // 计算汇总金额
        this.calcTotalAmount();
        // 执行联动
        this.getPageCache().put("stopChange", "false");
    }

    /**
     * 计算金额
     * 
     * @param rowIndex 行索引
     */
    private void calAmount(int rowIndex) {
        // Plain recalculation: the discount rate is not derived from the discount amount.
        this.calAmount(rowIndex, Boolean.FALSE);
    }

    /**
     * 计算分录行金额并汇总
     * 
     * @param rowIndex 行索引
     * @param isCalDiscountRate 是否根据折扣额计算折扣率
     */
    private void calAmount(int rowIndex, Boolean isCalDiscountRate) {
        // 含税金额反算，不能计算
        if (this.isBackCalculate()) {
            return;
        }
        IDataModel model = this.getModel();
        AmountPropertyKey propertyKey = AmountPropertyKey.getInstance();
        // AmountHelper works on the row inside the data entity, not through setValue, so no change
        // events fire; isCalDiscountRate TRUE is used after a fixed-discount-amount edit to derive
        // the rate from the amount.
        AmountHelper.calcAmount(model.getDataEntity(true), propertyKey, rowIndex, isCalDiscountRate);
        // The recalculated values are then pushed to the grid cells one by one, after which the
        // header totals are rebuilt from all rows.
        this.updateEntryAmountField(rowIndex);
        // 汇总金额
        this.calcTotalAmount();
    }

    /**
     * 整单金额计算
     */
    private void calAllAmount() {
        // 含税金额反算，不能计算
        if (this.isBackCalculate()) {
            // In back-calculation mode amounts are entered rather than derived, so nothing is
            // recalculated.
            return;
        }
        IDataModel model = this.getModel();
        // All rows are recomputed directly on the data entity and the header totals come back as a
        // map.
        Map<String, BigDecimal> totalAmount =
                AmountHelper.calcAllAmount(model.getDataEntity(true), AmountPropertyKey.getInstance());
        // The whole entry grid is refreshed because the rows were changed without setValue; the
        // header totals are then written through the model.
        this.getView().updateView("billentry");
        for (Map.Entry<String, BigDecimal> entry : totalAmount.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 根据主表含税设置分录单价、含税单价列可编辑
     */
    private void setPriceAndPriceAndTaxEnable() {
        // In back-calculation mode the editable state of price and priceandtax is left as it is.
        if (this.isBackCalculate()) {
            return;
        }
        boolean isTax = (boolean) this.getModel().getValue("istax");
        // With tax included the user types priceandtax and price is derived; without tax the
        // reverse.
        if (isTax) {
            this.getView().setEnable(Boolean.TRUE, -1, "priceandtax");
            this.getView().setEnable(Boolean.FALSE, -1, "price");
        } else {
            this.getView().setEnable(Boolean.TRUE, -1, "price");
            this.getView().setEnable(Boolean.FALSE, -1, "priceandtax");
        }
    }

    /**
     * 数量联动基本单位、基本数量、辅助数量
     * 
     * @param newValue
     * @param rowIndex
     */
    private void changeQty(Object newValue, int rowIndex) {
        // Converts a new pricing quantity into base quantity and, when the material converts
        // pricing units to the auxiliary unit, into auxiliary quantity, then recalculates the row.
        // It does nothing in back-calculation mode or when the new value is not a BigDecimal.
        if (this.isBackCalculate()) {
            return;
        }
        if (!(newValue instanceof BigDecimal)) {
            return;
        }
        IDataModel model = this.getModel();
        // 数量
        BigDecimal qty = (BigDecimal) newValue;
        // 物料
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        // 计价单位
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        // 开始初始化
        model.beginInit();
        // Conversion needs both material and pricing unit; without either, base and auxiliary
        // quantities are zeroed. All writes sit inside beginInit/endInit, so baseqty and auxqty
        // edits do not fire their own handlers and the screen is refreshed with updateView
        // afterwards.
        if (material != null && unit != null) {
            // 物料主数据
            DynamicObject master = material.getDynamicObject("masterid");
            // 基本单位
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
            DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
            // A row without base unit takes it from the material master before converting.
            if (baseUnit == null && master != null) {
                baseUnit = master.getDynamicObject("baseunit");
                if (baseUnit != null) {
                    model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                }
            }
            if (baseUnit != null && master != null) {
                Long masterId = (Long) master.getPkValue();
                // 基本数量
                BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
                model.setValue("baseqty", baseQty, rowIndex);
                if (auxUnit != null) {
                    // 单位换算方向
                    String unitConvertDir = master.getString("unitconvertdir");
                    // Auxiliary quantity is derived from the base quantity only for the UINV_U2ND
                    // and UINVANDU2ND conversion directions; other directions leave auxqty
                    // untouched.
                    if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                            || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                        // 辅助数量
                        BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty,
                                auxUnit);
                        model.setValue("auxqty", auxQty, rowIndex);
                    }
                }
            }
        } else {
            // 基本数量
            model.setValue("baseqty", BigDecimalUtil.ZERO, rowIndex);
            model.setValue("auxqty", BigDecimalUtil.ZERO, rowIndex);
        }
        // 结束初始化
        model.endInit();
        // 更新界面基本单位、基本数量、辅助数量
        this.getView().updateView("baseunit", rowIndex);
        // Cells written during init are refreshed on screen here, before the amount recalculation.
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxqty", rowIndex);
        // 计算金额
        this.calAmount(rowIndex);
    }

    /**
     * 辅助数量变化处理
     * 
     * @param newValue
     * @param rowIndex
     */
    private void changeAuxQty(Object newValue, int rowIndex) {
        // Works back from a new auxiliary quantity to base and pricing quantity and recalculates,
        // but only when the material's conversion direction is U2ND_UINV or UINVANDU2ND; other
        // directions leave the row unchanged. It does nothing in back-calculation mode or for
        // non-BigDecimal input.
        if (this.isBackCalculate()) {
            return;
        }
        if (!(newValue instanceof BigDecimal)) {
            return;
        }
        IDataModel model = this.getModel();
        // 辅助数量
        BigDecimal auxQty = (BigDecimal) newValue;
        // 物料
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        // 辅助单位
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
        // Without material or auxiliary unit no conversion is possible and the row is left as it
        // is.
        if (material == null || auxUnit == null) {
            return;
        }
        // 物料主数据
        DynamicObject master = material.getDynamicObject("masterid");
        // 基本单位
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        // 计价单位
        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
        if (baseUnit == null && master != null) {
            baseUnit = master.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }
        // A missing base unit (after trying the master's), pricing unit or master stops the
        // conversion.
        if (baseUnit == null || unit == null || master == null) {
            return;
        }
        Long masterId = (Long) master.getPkValue();
        // 单位换算方向
        String unitConvertDir = master.getString("unitconvertdir");
        // The chain is auxiliary → base → pricing unit, each step through the helper for this
        // material master.
        if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
            // 基本数量
            BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, auxUnit, auxQty, baseUnit);
            // 计价数量
            BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, unit);
            // 开始初始化
            model.beginInit();
            // The quantities are set during init so the qty write does not run changeQty and
            // recompute auxqty from the rounded result.
            model.setValue("baseqty", baseQty, rowIndex);
            model.setValue("qty", qty, rowIndex);
            // 结束初始化
            model.endInit();
            // 更新界面基本数量、计价数量
            this.getView().updateView("baseqty", rowIndex);
            this.getView().updateView("qty", rowIndex);
            // 计算金额
            this.calAmount(rowIndex);
        }
    }

    /**
     * 计价单位变化处理
     * 
     * @param newValue
     * @param rowIndex
     */
    private void changeUnit(Object newValue, int rowIndex) {
        // Reacts to a new pricing unit: the current quantity is rounded to the unit's precision
        // and rounding mode, then base and auxiliary quantities are converted from it as in
        // changeQty, and the row is recalculated. Clearing the unit, or back-calculation mode,
        // does nothing.
        if (this.isBackCalculate()) {
            return;
        }
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        DynamicObject unit = (DynamicObject) newValue;
        IDataModel model = this.getModel();
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        // 计价数量
        BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
        // 计价数量小数调整
        int precision = BillQtyAndUnitHelper.getPrecision(unit);
        // Example: quantity 2.345 under a unit with precision 2 becomes 2.35 or 2.34 depending on
        // the unit's rounding mode.
        qty = qty.setScale(precision, BillQtyAndUnitHelper.getUnitRoundingMode(unit));
        // 开始初始化
        model.beginInit();
        model.setValue("qty", qty, rowIndex);
        // 结束初始化
        model.endInit();
        // With no material or a zero quantity only the rounded quantity is stored; no conversion
        // or amount recalculation follows.
        if (material == null || qty.compareTo(BigDecimalUtil.ZERO) == 0) {
            return;
        }
        // 物料主数据
        DynamicObject master = material.getDynamicObject("masterid");
        // 基本单位
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
        // 开始初始化
        model.beginInit();
        // Base-unit defaulting and the conversions below run inside one beginInit/endInit, so
        // their writes do not fire change handlers.
        if (baseUnit == null && master != null) {
            baseUnit = master.getDynamicObject("baseunit");
            if (baseUnit != null) {
                model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
            }
        }
        if (baseUnit != null && master != null) {
            Long masterId = (Long) master.getPkValue();
            // 基本数量
            BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
            model.setValue("baseqty", baseQty, rowIndex);
            if (auxUnit != null) {
                // 单位换算方向
                String unitConvertDir = master.getString("unitconvertdir");
                if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                    // 辅助数量
                    BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty,
                            auxUnit);
                    model.setValue("auxqty", auxQty, rowIndex);
                }
            }
        }
        // 结束初始化
        model.endInit();
        // 更新界面基本单位、基本数量、辅助数量、计价数量
        this.getView().updateView("baseunit", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxqty", rowIndex);
        this.getView().updateView("qty", rowIndex);
        // 计算金额
        this.calAmount(rowIndex);
    }

    /**
     * 结算币别变更处理
     *
     * @param oldValue
     * @param newValue
     */
    private void changeSettleCurrency(Object oldValue, Object newValue) {
        // 含税金额反算，不能计算
        if (this.isBackCalculate()) {
            return;
        }
        String entityName = this.getModel().getDataEntityType().getName();
        // The "pm_purorderbill" form does not recalculate here; for others, a currency switch
        // recalculates unless both the price and the amount precision are unchanged.
        if (!entityName.equals("pm_purorderbill")) {
            if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
                DynamicObject oldSettleCurrency = (DynamicObject) oldValue;
                DynamicObject newSettleCurrency = (DynamicObject) newValue;
                // Example: switching between two currencies that both have price precision 4 and
                // amount precision 2 keeps all amounts; different precisions lead to calAllAmount.
                // If either side is not a currency record, the recalculation runs.
                if (oldSettleCurrency.getInt(CUR_PRICEPRECISION) == newSettleCurrency
                        .getInt(CUR_PRICEPRECISION)
                        && (oldSettleCurrency.getInt(CUR_AMTPRECISION) == newSettleCurrency
                                .getInt(CUR_AMTPRECISION))) {
                    return;
                }
            }
            // Recalculation goes through calAllAmount, which itself does nothing in
            // back-calculation mode.
            this.calAllAmount();
        }
    }

    /**
     * 业务类型、行类型变更确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Completes the two confirm dialogs. For the business type, "Yes" clears supplier-related
        // header fields, resets the settlement currency to local currency, sets payment mode by
        // credit category and replaces the entry with one empty row; "No" puts the cached business
        // type back. For the line type, the custom value holds the row index: "Yes" clears that
        // row's material, "No" restores the cached line type.
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        String resultValue = e.getResultValue();
        IDataModel model = this.getModel();
        // For the business-type callback the answer is read as the string "Yes"; the line-type
        // callback below compares the MessageBoxResult instead.
        if (CONFIRM_BIZTYPE.equals(key)) {
            // 业务类型变更
            if ("Yes".equals(resultValue)) {
                // 供应商信息
                model.setValue("supplier", null);
                // 供应商联系人
                model.setValue("linkman", null);
                // 供应商地址
                model.setValue("address", null);
                // 供货供应商信息
                model.setValue("providersupplier", null);
                // 供货方联系人
                model.setValue("providerlinkman", null);
                // 供货方地址
                model.setValue("provideraddress", null);
                // 开票供应商
                model.setValue("invoicesupplier", null);
                // 收货供应商
                model.setValue("receivesupplier", null);
                // 结算方式
                model.setValue("settletype", null);
                // 结算币别
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                // With no local currency the settlement currency is left unchanged.
                if (currency != null) {
                    model.setValue("settlecurrency", currency.getPkValue());
                }
                // 付款方式
                DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
                Long bizTypeID = biztype == null ? null : (Long) biztype.getPkValue();
                // For a credit business type the payment mode is locked and set to credit;
                // otherwise the payment mode field is unlocked and its value is kept.
                boolean isCredit = BizCategoryHelper.isCredit(bizTypeID);
                // 业务类型为信用业务
                if (isCredit) {
                    // 付款方式 为信用支付，且锁定
                    this.getView().setEnable(Boolean.FALSE, new String[] {"paymode"});
                    model.setValue("paymode", PayModeEnum.CREDIT.getValue());
                } else {
                    // 付款方式 可以录入
                    this.getView().setEnable(Boolean.TRUE, new String[] {"paymode"});
                }
                // The entry is emptied and a single new row is created, so afterAddRow runs and
                // gives that row the org and the new business type's default line type.
                model.deleteEntryData("billentry");
                model.createNewEntryRow("billentry");
            } else {
                // 业务类型不变
                String bizTypeId = this.getView().getPageCache().get(CACHE_BIZTYPE);
                // The restore happens inside beginInit/endInit so it does not re-enter
                // changeBizType and prompt again; updateView then shows the restored value.
                this.getModel().beginInit();
                this.getModel().setValue("biztype",
                        bizTypeId == null ? null : Long.parseLong(bizTypeId));
                this.getModel().endInit();
                this.getView().updateView("biztype");
            }
        }
        if (StringUtils.equals(CONFIRM_LINETYPE, e.getCallBackId())) {
            // 判断自定义参数是否为空
            String customVaule = e.getCustomVaule();
            if (StringUtils.isBlank(customVaule)) {
                return;
            }
            // 自定义参数为行索引
            int rowIndex = Integer.parseInt(customVaule);
            // Clearing the material goes through propertyChanged, so changeMaterial resets the
            // row's material-dependent fields and totals.
            if (e.getResult() == MessageBoxResult.Yes) {
                this.getModel().setValue("material", null, rowIndex);
            } else {
                // The restored line type comes from the single CACHE_LINETYPE entry and is written
                // during init, so changeLineType does not prompt for the restore.
                String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
                this.getModel().beginInit();
                this.getModel().setValue("linetype",
                        lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
                this.getModel().endInit();
                this.getView().updateView("linetype", rowIndex);
            }
        }
    }

    /**
     * 切换税率处理
     * 
     * @param newValue
     * @param rowIndex
     */
    private void changeTaxRateID(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        if (newValue instanceof DynamicObject) {
            DynamicObject taxRateID = (DynamicObject) newValue;
            // Copies the chosen tax rate record's "taxrate" number onto the row, or zero when the
            // rate is cleared; that write fires propertyChanged for "taxrate", which recalculates
            // the row.
            model.setValue("taxrate", taxRateID.getBigDecimal("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", BigDecimalUtil.ZERO, rowIndex);
        }
    }

    /**
     * 处理折扣方式、折扣率字段变化 不满足折扣方式时回退字段
     *
     * 折扣方式为折扣率时，0≤折扣率≤100
     * 
     * 折扣方式为单位折扣额或折扣额时，单位折扣(率)不能大于单价，含税时比较含税单价
     * 
     * @param fieldName 字段
     * @param oldValue 旧值
     * @param newValue 新值
     * @param rowIndex 行索引
     */
    private void changeDiscountField(String fieldName, Object oldValue, Object newValue, int rowIndex) {
        // Checks a discount-type or discount-rate edit against the row's discount type, rolls the
        // edited field back when a rule fails, and recalculates the row in every case except
        // back-calculation mode. The rate must lie within 0 to 100 for a percentage discount; for
        // unit or fixed discounts it must not exceed priceandtax with tax or price without; for
        // "no discount" the rate is forced to zero and locked.
        if (this.isBackCalculate()) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 折扣方式
        String discountType = (String) model.getValue("discounttype", rowIndex);
        // 折扣率
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
        // 执行校验失败是否回退字段
        boolean isRollbackField = false;
        // 折扣率
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // The rate cell is editable for a percentage discount; 100 and 0 are both allowed, so
            // 120 or -5 rolls back.
            view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
            if (BigDecimalUtil.largeThan(discountRate, BigDecimalUtil.HUNDRED)
                    || BigDecimalUtil.lessThan(discountRate, BigDecimalUtil.ZERO)) {
                isRollbackField = true;
                // 折扣方式为折扣率(%)时，0≤单位折扣(率)≤100。
                this.getView().showTipNotification(
                        ResManager.loadKDString("折扣方式为折扣率(%)时，0≤单位折扣(率)≤100。",
                                "BillTplPlugin_18", "scmc-pm-formplugin"));
            }
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            // 单位折扣额
            // 折扣额
            if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
            }
            // The rate cell is unlocked for unit discount but its editable state is not changed
            // for fixed discount; both types compare the rate with the price as in
            // checkIsCompliance.
            boolean isTax = (Boolean) model.getValue("istax");
            BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
            BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
            // 含税时比较含税单价，否则比较单价
            if (isTax && BigDecimalUtil.largeThan(discountRate, priceAndTax)) {
                isRollbackField = true;
                if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                    // 折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。",
                                    "BillTplPlugin_19", "scmc-pm-formplugin"));
                } else {
                    // 折扣方式为折扣额时，单位折扣(率)不能大于含税单价。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("折扣方式为折扣额时，单位折扣(率)不能大于含税单价。", "BillTplPlugin_6",
                                    "scmc-pm-formplugin"));
                }
            } else if (!isTax && BigDecimalUtil.largeThan(discountRate, price)) {
                isRollbackField = true;
                if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                    // 折扣方式为“单位折扣额”时，单位折扣(率)须小于单价。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)须小于单价。",
                                    "BillTplPlugin_31", "scmc-pm-formplugin"));
                } else {
                    // 折扣方式为折扣额时，单位折扣(率)不能大于单价。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("折扣方式为折扣额时，单位折扣(率)不能大于单价。", "BillTplPlugin_5",
                                    "scmc-pm-formplugin"));
                }
            }
        } else if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            // Choosing no discount locks the rate cell and sets it to zero during init, so no
            // further rate handling runs.
            view.setEnable(Boolean.FALSE, rowIndex, "discountrate");
            model.beginInit();
            // 设置折扣率为0
            model.setValue("discountrate", BigDecimalUtil.ZERO, rowIndex);
            model.endInit();
            view.updateView("discountrate", rowIndex);
        }
        // 回退字段
        if (isRollbackField) {
            // The edited field, type or rate, gets its old value during init and the cell is
            // redrawn; the amounts are still recalculated below from the restored value.
            model.beginInit();
            model.setValue(fieldName, oldValue, rowIndex);
            model.endInit();
            view.updateView(fieldName, rowIndex);
        }
        // 计算金额
        this.calAmount(rowIndex);
    }

    /**
     * 折扣额变化处理
     *
     * @param oldValue 旧折扣额
     * @param rowIndex 行
     */
    private boolean changeDiscountAmountInfo(Object oldValue, int rowIndex) {
        // Checks a discountamount edit; only the fixed-discount type is checked and answered true,
        // which makes propertyChanged recalculate with the rate derived from the amount. Other
        // types, back-calculation mode, or a failed check return false, and no recalculation
        // follows.
        if (this.isBackCalculate()) {
            return false;
        }
        String discountType = (String) this.getModel().getValue("discounttype", rowIndex);
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            // 数量
            BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
            // 结算币
            DynamicObject settleCurrency =
                    (DynamicObject) this.getModel().getValue("settlecurrency");
            // 结算币金额精度
            int settleAmtPrecision =
                    settleCurrency == null ? 10 : settleCurrency.getInt(CUR_AMTPRECISION);
            // 折扣额
            BigDecimal discountAmount =
                    (BigDecimal) this.getModel().getValue("discountamount", rowIndex);
            // The discount amount is rounded HALF_UP to the settlement currency's amount
            // precision, or to 10 places without a currency, before comparison.
            discountAmount = discountAmount.setScale(settleAmtPrecision, 4);
            BigDecimal amountAndTax = BigDecimal.ZERO;
            boolean isTax = (boolean) this.getModel().getValue("istax");
            // 含税
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
                if (qty != null && priceAndTax != null) {
                    // With tax the ceiling is quantity × priceandtax, rounded the same way.
                    amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, 4);
                }
            } else {
                // 不含税
                BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
                if (qty != null && price != null) {
                    // 税率
                    BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
                    if (taxRate == null) {
                        taxRate = BigDecimal.ZERO;
                    }
                    // Without tax the ceiling adds tax: quantity × price × (1 + taxrate/100).
                    // Example at precision 2: quantity 10, price 5, rate 13 gives 10 × 5 × 1.13 =
                    // 56.50, so a discount of 60 is refused; dividing by 100 always terminates, so
                    // divide without a scale succeeds.
                    amountAndTax =
                            qty.multiply(price).multiply(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"))))
                                    .setScale(settleAmtPrecision, 4);
                }
            }
            // A discount above the ceiling is written back to its old value under "stopChange" and
            // a tip is shown; a discount equal to the ceiling is accepted.
            if (discountAmount.compareTo(amountAndTax) > 0) {
                // 停止联动，回退折扣额
                this.getPageCache().put("stopChange", "true");
                this.getModel().setValue("discountamount", oldValue, rowIndex);
                this.getPageCache().put("stopChange", "false");
                // 折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣额”时，折扣额不能大于“数量”乘以“含税单价”。",
                        "BillTplPlugin_4", "scmc-pm-formplugin"));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 变更类型变化处理
     * 
     * @param newValue
     * @param rowIndex
     */
    private void changeEntryChangeType(Object newValue, int rowIndex) {
        // 计算汇总金额
        this.calcTotalAmount();
    }

    /**
     * 更新分录行金额重算后的相关字段
     * 
     * @param rowIndex
     */
    private void updateEntryAmountField(int rowIndex) {
        // Redraws the row's price, discount and amount cells after AmountHelper has changed them
        // on the data entity, since those direct changes do not refresh the grid themselves.
        IFormView view = this.getView();
        // 单价
        view.updateView("price", rowIndex);
        // 含税单价
        view.updateView("priceandtax", rowIndex);
        // 金额
        view.updateView("amount", rowIndex);
        // 税额
        view.updateView("taxamount", rowIndex);
        // 折扣率
        view.updateView("discountrate", rowIndex);
        // 折扣额
        view.updateView("discountamount", rowIndex);
        // 价税合计
        view.updateView("amountandtax", rowIndex);
        // 本位币金额
        view.updateView("curamount", rowIndex);
        // 本位币税额
        view.updateView("curtaxamount", rowIndex);
        // 本位币价税合计
        view.updateView("curamountandtax", rowIndex);
    }

    /**
     * 是否含税反算
     * 
     * @return
     */
    private boolean isBackCalculate() {
        // "inputamount" switches the bill to back-calculation, where amounts are entered and the
        // handlers here skip price and discount derivation; a null value counts as off.
        Boolean inputAmount = (Boolean) this.getModel().getValue("inputamount");
        if (inputAmount == null) {
            return false;
        }
        return inputAmount;
    }

    /**
     * 供应商/供货方/开票方/收货方F7过滤
     * 
     * @param key
     * @return
     */
    private QFilter getSupplierFilter(String key) {
        // Maps each supplier-role lookup to its role filter from SupplierHelper; other keys or
        // null yield no filter.
        if (key == null) {
            return null;
        }
        switch (key) {
            case "supplier":
                return SupplierHelper.getPurchaseFilter();
            case "providersupplier":
                return SupplierHelper.getDeliverFilter();
            case "invoicesupplier":
                return SupplierHelper.getInvoiceFilter();
            case "receivesupplier":
                return SupplierHelper.getReceiveFilter();
            default:
                return null;
        }
    }

    /**
     * Runs whenever the entry grid binds data and reapplies the discount-rate scale, so the
     * setting survives grid reloads.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 设置折扣率小数位数
        this.setDiscountRateScale(this.getModel().getValue("settlecurrency"));
    }

    /**
     * 设置折扣率小数精度与结算币别单价精度保持一致
     * 
     * @param newValue
     */
    private void setDiscountRateScale(Object newValue) {
        // The discount-rate column shows as many decimals as the settlement currency's price
        // precision; with no currency record it falls back to 4.
        int priceRecision = 4;
        if (newValue instanceof DynamicObject) {
            DynamicObject settleCurrency = (DynamicObject) newValue;
            priceRecision = settleCurrency.getInt(CUR_PRICEPRECISION);
        }
        ClientViewProxy clientViewProxy =
                (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The scale is sent to the client as the "sc" editor property of the "discountrate" column
        // in "billentry"; the model value itself is not rounded here.
        clientViewProxy.invokeControlMethod("billentry", "setColEditorProp",
                new Object[] {"discountrate", "sc", priceRecision});
    }
}
