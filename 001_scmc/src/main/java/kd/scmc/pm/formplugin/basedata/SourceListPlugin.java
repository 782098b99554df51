/*
 * Edit-form logic for a source list whose entry grid "entryentity" holds rows of type "A" (a
 * material) or "B" (a material category), each with a purchase unit, a base unit, quantities and
 * an effective-to-expiry date range. Picker events narrow the supplier and material lists and copy
 * a row's type onto rows filled by a multi-select. Field-change events clear or refill units and
 * quantities, keep base-unit quantities in step with purchase-unit quantities through
 * BillQtyAndUnitHelper, and reject date ranges that overlap another row for the same material or
 * category. Operation events block freeze/unfreeze on unsaved rows, and after save or submit they
 * fill an empty purchase unit from the row's material.
 */
package kd.scmc.pm.formplugin.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.enums.SourceListTypeEnum;

/**
 * @description: 货源清单编辑插件
 */
public class SourceListPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(SourceListPlugin.class);

    private static final String TYPEMATER = "A";// 物料

    private static final String TYPEKIND = "B";// 分类

    /**
     * Control key of the entry toolbar whose item clicks this plugin subscribes to.
     */
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each control is fetched and null-checked before a listener is added, so a layout that
        // lacks one of these fields still loads. Supplier only needs list filtering, category only
        // needs post-selection handling, and material needs both.
        BasedataEdit supplierEdit = this.getView().getControl("supplier");
        if (supplierEdit != null) {
            supplierEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addAfterF7SelectListener(this);
            materialEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit materialsortEdit = this.getView().getControl("materialsort");
        if (materialsortEdit != null) {
            materialsortEdit.addAfterF7SelectListener(this);
        }

        Toolbar entryToolbar = this.getView().getControl(ADVCONTOOLBARAP);
        if (entryToolbar != null) {
            entryToolbar.addItemClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The switch uses the property name, so one handler serves every field it was registered
        // on. The cast assumes the picker opens as a list form.
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (key) {
            case "supplier":
                // 供应商
                QFilter bizfunctionAndHoldFilter = SupplierHelper.getBizfunctionAndHoldFilter(key);
                if (bizfunctionAndHoldFilter != null) {
                    showParameter.getListFilterParameter().getQFilters().add(bizfunctionAndHoldFilter);
                }
                break;
            case "material":
                // isVmi物料
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                Boolean isVMI = (Boolean)this.getModel().getValue("isvmi", rowIndex);
                // A null flag is treated like false, so the material list is restricted only when
                // the row is explicitly marked VMI.
                if (isVMI != null && isVMI) {
                    // 仅VMI物料
                    QFilter qFilter = new QFilter("masterid.enablevmi", "=", Boolean.TRUE);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        // Only the freeze and unfreeze operations are checked. All other operations pass through
        // untouched.
        if ("frozen".equals(op.getOperateKey()) || "unfrozen".equals(op.getOperateKey())) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no rows selected the operation is not cancelled here.
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            DynamicObjectCollection entryentity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // One unsaved row among the selection cancels the whole operation and shows one tip.
            // For example, if rows 0 and 2 are selected and row 2 was added since the last load,
            // nothing is frozen.
            for (int rowIndex : selectRows) {
                DynamicObject row = entryentity.get(rowIndex);
                boolean fromDatabase = row.getDataEntityState().getFromDatabase();
                if (!fromDatabase) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先保存数据。", "SourceListPlugin_8", "scmc-pm-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }

        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        int currentRowIndex;
        ListSelectedRowCollection listSelectedRowCollection;
        String type;
        // The material and category branches are identical. After a multi-select in the picker,
        // the first choice lands on the current row and each further choice fills the next row
        // below it, so those rows receive the current row's type. For example, picking 3 items at
        // row 4 copies row 4's type to rows 5 and 6.
        if ("material".equals(key)) {
            currentRowIndex = e.getCurrentRowIndex();
            listSelectedRowCollection = e.getListSelectedRowCollection();
            type = (String)this.getModel().getValue("type", currentRowIndex);
            if (listSelectedRowCollection.size() > 1) {
                for (int i = 1; i < listSelectedRowCollection.size(); ++i) {
                    this.getModel().setValue("type", type, i + currentRowIndex);
                }
            }
        } else if ("materialsort".equals(key)) {
            currentRowIndex = e.getCurrentRowIndex();
            listSelectedRowCollection = e.getListSelectedRowCollection();
            type = (String)this.getModel().getValue("type", currentRowIndex);
            if (listSelectedRowCollection.size() > 1) {
                for (int i = 1; i < listSelectedRowCollection.size(); ++i) {
                    this.getModel().setValue("type", type, i + currentRowIndex);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        // Only the first change in the set is examined, so the old value, new value and row index
        // all come from that one change.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Date effectDate;
        boolean isDuplicate;
        String sourceType;
        switch (propName) {
            // Intentionally has no break. A type change continues into the material case, so units
            // and the material master are cleared, and the overlap check runs with the edited key
            // "type".
            case "type":
                // 选择类型为分类时，清空采购单位、基本单位、数量及VMI标识
                Object selectValue = model.getValue("type", rowIndex);
                if (TYPEKIND.equals(selectValue)) {
                    model.setValue("purchaseunit", null, rowIndex);
                    model.setValue("baseunit", null, rowIndex);
                    // Category rows carry no units or quantities, so these fields are zeroed and
                    // the row cannot stay marked VMI.
                    this.clearRowQty(rowIndex, "maxbillqty", "minbillqty", "packingqty");
                    model.setValue("isvmi", Boolean.FALSE, rowIndex);
                } else if (TYPEMATER.equals(selectValue)) {
                    model.setValue("packingqty", 1, rowIndex);
                }
                // 类型变更后继续执行物料的处理
            case "material":
                // The overlap check runs before units are cleared. If it finds a clash, it has
                // already cleared the edited field on this row and returns true, so the refill
                // below is skipped.
                isDuplicate = this.checkMaterialDate(propName, rowIndex, this.getModel()
                    .getEntryRowEntity("entryentity", rowIndex));
                // Units and the master are always cleared first, then refilled from the new
                // material when it is valid, so a stale unit from the previous material never
                // survives.
                model.setValue("purchaseunit", null, rowIndex);
                model.setValue("baseunit", null, rowIndex);
                model.setValue("materialmasterid", null, rowIndex);
                // Clearing the material zeroes the bill limits and resets the packing quantity to
                // 1.
                if (newValue == null) {
                    this.clearRowQty(rowIndex, "maxbillqty", "minbillqty");
                    model.setValue("packingqty", 1, rowIndex);
                } else if (!isDuplicate && newValue instanceof DynamicObject) {
                    DynamicObject newMaterial = (DynamicObject)newValue;
                    Long newPk = (Long)newMaterial.getPkValue();
                    // The material master supplies both the stored master id and the row's base
                    // unit. A material without a master leaves both empty.
                    DynamicObject master = newMaterial.getDynamicObject("masterid");
                    DynamicObject baseUnit;
                    if (master != null) {
                        model.setValue("materialmasterid", master.getPkValue(), rowIndex);
                        if ((baseUnit = master.getDynamicObject("baseunit")) != null) {
                            model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                        }
                    }
                    // The bill limits are zeroed only when an existing material is replaced by a
                    // different one. Choosing the first material for a row, or re-choosing the
                    // same one, keeps the entered limits.
                    DynamicObject oldMaterial = (DynamicObject)oldValue;
                    if (oldMaterial != null) {
                        Long oldPk = (Long)oldMaterial.getPkValue();
                        if (newPk != null && !newPk.equals(oldPk)) {
                            this.clearRowQty(rowIndex, "maxbillqty", "minbillqty");
                        }
                    }
                    DynamicObject purchaseUnit = newMaterial.getDynamicObject("purchaseunit");
                    if (purchaseUnit != null) {
                        model.setValue("purchaseunit", purchaseUnit.getPkValue(), rowIndex);
                    }
                    // The packing quantity is reset to 1 for every accepted new material.
                    model.setValue("packingqty", 1, rowIndex);
                }
                break;
            case "materialsort":
                // Category rows are checked only for a period overlap with another row of the same
                // category. No units are involved.
                this.checkSortDate(propName, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));
                break;
            case "effectdate":
                // Clearing the date skips all checks, because an open range is never tested for
                // overlap.
                if (ObjectUtils.isEmpty(newValue)) {
                    return;
                }
                effectDate = (Date)newValue;
                Date expDate = (Date)this.getModel().getValue("expirydate", rowIndex);
                sourceType = (String)this.getModel().getValue("type", rowIndex);
                // The dates compare inclusively, so equal effective and expiry dates are accepted.
                // A later effective date is rejected and the edited date is cleared.
                if (expDate != null && effectDate.compareTo(expDate) > 0) {
                    view.showTipNotification(
                        ResManager.loadKDString("生效日期要小于等于失效日期。", "SourceListPlugin_5", "scmc-pm-formplugin", new Object[0]));
                    this.getModel().setValue(propName, null, rowIndex);
                    return;
                }
                // The row type picks which overlap check applies. The enum values are compared
                // against the stored type string.
                if (sourceType.equals(SourceListTypeEnum.MATERIAL.getValue())) {
                    this.checkMaterialDate(propName, rowIndex, this.getModel()
                        .getEntryRowEntity("entryentity", rowIndex));
                    return;
                }
                if (sourceType.equals(SourceListTypeEnum.MATERIALGROUP.getValue())) {
                    this.checkSortDate(propName, rowIndex, this.getModel()
                        .getEntryRowEntity("entryentity", rowIndex));
                }
                break;
            case "expirydate":
                if (ObjectUtils.isEmpty(newValue)) {
                    return;
                }
                effectDate = (Date)this.getModel().getValue("effectdate", rowIndex);
                Date expiryDate = (Date)newValue;
                sourceType = (String)this.getModel().getValue("type", rowIndex);
                // This mirrors the effective-date case from the other end: the new expiry date
                // must not fall before the row's effective date.
                if (effectDate != null && effectDate.compareTo(expiryDate) > 0) {
                    view.showTipNotification(
                        ResManager.loadKDString("失效日期要大于等于生效日期。", "SourceListPlugin_4", "scmc-pm-formplugin", new Object[0]));
                    this.getModel().setValue(propName, null, rowIndex);
                    return;
                }
                if (sourceType.equals(SourceListTypeEnum.MATERIAL.getValue())) {
                    this.checkMaterialDate(propName, rowIndex, this.getModel()
                        .getEntryRowEntity("entryentity", rowIndex));
                    return;
                }
                if (sourceType.equals(SourceListTypeEnum.MATERIALGROUP.getValue())) {
                    this.checkSortDate(propName, rowIndex, this.getModel()
                        .getEntryRowEntity("entryentity", rowIndex));
                }
                break;
            case "packingqty":
                // Intentionally has no break. After updating the package batch quantity, a
                // packing-quantity change also recomputes its base quantity below.
                this.calPackageBatchQty(newValue, rowIndex);
            case "maxbillqty":
            case "minbillqty":
                // Each of these three quantity fields maps to its own base-quantity field inside
                // setBaseQtyByQty.
                this.setBaseQtyByQty(propName, (BigDecimal)newValue, (BigDecimal)oldValue, rowIndex);
                break;
            case "purchaseunit":
                // A purchase-unit change recomputes all three base quantities from the current
                // purchase quantities.
                this.setBaseQtyByUnit((DynamicObject)newValue, rowIndex);
            default:
                break;
        }

    }

    /**
     * Derives a whole-number batch count from the packing quantity. Fractions between 0 and 1
     * round up to 1, and other values are truncated toward zero. For example, 0.5 gives 1, 3.7
     * gives 3 and -2.5 gives -2. A null or non-BigDecimal value gives 0.
     */
    private void calPackageBatchQty(Object newValue, int rowIndex) {
        Long packQtyLong = 0L;
        if (newValue instanceof BigDecimal) {
            BigDecimal packingQty = (BigDecimal)newValue;
            if (packingQty.compareTo(BigDecimal.ZERO) > 0 && packingQty.compareTo(BigDecimal.ONE) < 0) {
                packQtyLong = 1L;
            } else {
                packQtyLong = packingQty.setScale(0, RoundingMode.DOWN).longValue();
            }
        }
        this.getModel().setValue("packagebatchqty", packQtyLong, rowIndex);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // 导入不触发值改变，按物料设置物料主档
        for (DynamicObject entry : this.getModel().getEntryEntity("entryentity")) {
            DynamicObject material = entry.getDynamicObject("material");
            if (material != null && material.getDynamicObject("masterid") != null) {
                entry.set("materialmasterid", material.getDynamicObject("masterid"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a save or submit, each material-type row with no purchase unit takes the purchase
        // unit stored on its material. A material without one sets the field to null again.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection rows = model.getEntryEntity("entryentity");
            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                DynamicObject row = rows.get(rowIndex);
                String type = row.getString("type");
                if ("A".equals(type)) {
                    DynamicObject purchaseunit = row.getDynamicObject("purchaseunit");
                    if (purchaseunit == null) {
                        DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
                        if (material != null) {
                            DynamicObject materpurchaseunit = material.getDynamicObject("purchaseunit");
                            model.setValue("purchaseunit", materpurchaseunit, rowIndex);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true and clears the edited field when another row has the same material and an
     * overlapping date range. Rows missing a material or either date are never compared.
     */
    private Boolean checkMaterialDate(String key, int rowIndex, DynamicObject srcRow) {
        if (srcRow.get("material") != null && srcRow.getDate("effectdate") != null
            && srcRow.getDate("expirydate") != null) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entrys) {
                // Another row is matched by its seq, which is 1-based, so seq - 1 equal to
                // rowIndex is the edited row itself and is skipped. Ranges overlap when each one
                // starts no later than the other ends, with both ends inclusive. For example, days
                // 10 to 20 and days 20 to 30 clash on day 20, while days 10 to 19 and days 20 to
                // 30 do not.
                if (entry.get("material") != null && entry.getDate("effectdate") != null
                    && entry.getDate("expirydate") != null && rowIndex != entry.getInt("seq") - 1
                    && srcRow.getDynamicObject("material").getPkValue()
                        .equals(entry.getDynamicObject("material").getPkValue())
                    && !srcRow.getDate("effectdate").after(entry.getDate("expirydate"))
                    && !srcRow.getDate("expirydate").before(entry.getDate("effectdate"))) {
                    // The first conflicting row found stops the scan, and its seq is quoted in the
                    // tip.
                    this.getModel().setValue(key, null, rowIndex);
                    int seq = entry.getInt("seq");
                    this.getView()
                        .showTipNotification(String.format(
                            ResManager.loadKDString("当前输入的行与第%1$s行有效期重叠，请重新输入。", "SourceListPlugin_2", "scmc-pm-formplugin",
                                new Object[0]),
                            seq));
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Works the same way as checkMaterialDate but compares categories. It returns nothing, because
     * no caller needs to know whether a clash was found.
     */
    private void checkSortDate(String key, int rowIndex, DynamicObject srcRow) {
        if (srcRow.get("materialsort") != null && srcRow.getDate("effectdate") != null
            && srcRow.getDate("expirydate") != null) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entrys) {
                if (entry.get("materialsort") != null && entry.getDate("effectdate") != null
                    && entry.getDate("expirydate") != null && rowIndex != entry.getInt("seq") - 1
                    && srcRow.getDynamicObject("materialsort").getPkValue()
                        .equals(entry.getDynamicObject("materialsort").getPkValue())
                    && !srcRow.getDate("effectdate").after(entry.getDate("expirydate"))
                    && !srcRow.getDate("expirydate").before(entry.getDate("effectdate"))) {
                    this.getModel().setValue(key, null, rowIndex);
                    int seq = entry.getInt("seq");
                    this.getView()
                        .showTipNotification(String.format(
                            ResManager.loadKDString("当前输入的行与第%1$s行有效期重叠，请重新输入。", "SourceListPlugin_2", "scmc-pm-formplugin",
                                new Object[0]),
                            seq));
                    return;
                }
            }
        }
    }

    // 修改数量时，自动换算基本单位数量
    private void setBaseQtyByQty(String propName, BigDecimal qty, BigDecimal oldValue, int index) {
        // Each editable quantity maps to its base-quantity field. Any other property name leaves
        // everything unchanged.
        String baseQtyKey;
        if ("maxbillqty".equals(propName)) {
            baseQtyKey = "maxbillbaseqty";
        } else if ("minbillqty".equals(propName)) {
            baseQtyKey = "minbillbaseqty";
        } else if ("packingqty".equals(propName)) {
            baseQtyKey = "packingbaseqty";
        } else {
            return;
        }

        IDataModel model = this.getModel();
        // A missing or zero quantity sets the base quantity to zero without calling the converter.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            this.clearRowQty(index, baseQtyKey);
            return;
        }
        DynamicObject master = this.getMaterialMaster(index);
        DynamicObject unit = (DynamicObject)model.getValue("purchaseunit", index);
        DynamicObject baseUnit = this.getBaseUnit(index);
        // The conversion needs the material master, the purchase unit and the base unit. If any of
        // them is missing, the base quantity is zeroed rather than left stale.
        if (master == null || unit == null || baseUnit == null) {
            this.clearRowQty(index, baseQtyKey);
            return;
        }

        // If the conversion throws a business error, the quantity field is set back to its
        // previous value and the error message is shown, so the quantity and base quantity do not
        // drift apart.
        try {
            // 计算基本单位数量
            model.setValue(baseQtyKey, this.calcBaseQty(master, unit, baseUnit, qty), index);
        } catch (KDBizException e) {
            // 恢复原数量
            this.getModel().setValue(propName, oldValue, index);
            // 提示用户计算失败
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    // 根据采购单位换算基本单位数量
    private BigDecimal calcBaseQty(DynamicObject master, DynamicObject unit, DynamicObject baseUnit, BigDecimal qty) {
        // The conversion is delegated to BillQtyAndUnitHelper, keyed by the master's primary key,
        // and turns qty in the given unit into the base unit.
        return BillQtyAndUnitHelper.getDesQtyConv((Long)master.getPkValue(), unit, qty, baseUnit);
    }

    // 获取物料主档
    private DynamicObject getMaterialMaster(int index) {
        DynamicObject material = (DynamicObject)this.getModel().getValue("material", index);
        if (material == null) {
            return null;
        }
        // The master is read from the row's material object, not from the stored materialmasterid
        // field.
        return material.getDynamicObject("masterid");
    }

    // 修改采购单位时自动换算基本单位数量
    private void setBaseQtyByUnit(DynamicObject unit, int index) {
        // The master and base unit are read from the row once and reused for all three quantity
        // pairs.
        DynamicObject master = this.getMaterialMaster(index);
        DynamicObject baseUnit = this.getBaseUnit(index);
        // Without a purchase unit, master or base unit, all three base quantities are zeroed
        // together.
        if (unit == null || master == null || baseUnit == null) {
            this.clearRowQty(index, "maxbillbaseqty", "minbillbaseqty", "packingbaseqty");
            return;
        }
        this.setBaseQtyByUnit("maxbillqty", "maxbillbaseqty", master, unit, baseUnit, index);
        this.setBaseQtyByUnit("minbillqty", "minbillbaseqty", master, unit, baseUnit, index);
        this.setBaseQtyByUnit("packingqty", "packingbaseqty", master, unit, baseUnit, index);
    }

    /**
     * Unlike setBaseQtyByQty, this overload does not catch conversion errors, so a failure
     * propagates to the caller.
     */
    private void setBaseQtyByUnit(String qtyKey, String baseQtyKey, DynamicObject master, DynamicObject unit,
        DynamicObject baseUnit, int index) {
        IDataModel model = this.getModel();
        BigDecimal qty = (BigDecimal)model.getValue(qtyKey, index);
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            this.clearRowQty(index, baseQtyKey);
            return;
        }
        BigDecimal baseQty = this.calcBaseQty(master, unit, baseUnit, qty); // 重新计算基本单位数量
        model.setValue(baseQtyKey, baseQty, index);
    }

    /**
     * Clearing here means setting zero, not null, so the cleared quantity fields still hold a
     * numeric value.
     */
    private void clearRowQty(int index, String... qtyKey) {
        IDataModel model = this.getModel();
        for (String key : qtyKey) {
            model.setValue(key, BigDecimal.ZERO, index);
        }
    }

    // 获取基本单位
    private DynamicObject getBaseUnit(int index) {
        return (DynamicObject)this.getModel().getValue("baseunit", index);
    }
}
