/*
 * Maintains a quota record with a main validity-period entry (entryentity) and a supplier
 * sub-entry (subentryentity), and keeps their fields consistent as the user edits. propertyChanged
 * is the hub: date edits are checked for order and overlap, supplier edits for repeats, and
 * changes to quota type or calculation cycle go to switchQuotaType and switchCalauteCycle, which
 * show, hide and default the cycle start fields. afterCreateNewData and beforeBindData set the
 * initial visibility, beforeItemClick checks the cycle fields on submit, and beforeDoOperation
 * guards adding sub-entry rows. A page-cache flag named stopChange is shared between
 * propertyChanged calls so that a value this class rolls back is not checked again.
 */
package kd.scmc.pm.formplugin.basedata;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;

/**
 * 配额信息维护表单插件
 */
public class QuotaPlugin extends AbstractBasePlugIn implements RowClickEventListener, ClickListener, BeforeF7SelectListener {

    public static final String SAVE = "save";
    /**
     * Calculation cycle plus every cycle start field. The group is hidden when a record is created
     * and whenever the quota type becomes A or B.
     */
    protected static final String[] ALLFIELD = {"calculatecycle", "startday", "startweekday", "startmonthday", "startseasonone", "startseasontwo", "startseasonthree", "startseasonfour", "startyearday", "startotherday"};
    /**
     * Start fields only, without calculatecycle. Each cycle change hides and clears them so that
     * only the chosen cycle's field is shown.
     */
    protected static final String[] PARTFIELD = {"startday", "startweekday", "startmonthday", "startseasonone", "startseasontwo", "startseasonthree", "startseasonfour", "startyearday", "startotherday"};
    public static final String ENTRYENTITY = "entryentity";
    public static final String NEWSUBENTRY = "newsubentry";

    /**
     * Hooks row clicks on the main entry grid and the F7 picker of the supplier field. Each
     * control is null-checked, so a layout that lacks one of them does not fail here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRYENTITY);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }

        BasedataEdit supplier = (BasedataEdit)this.getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs before the supplier picker opens. Without an org value the picker is cancelled with a
     * tip; otherwise the list is narrowed by the filter from SupplierHelper.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (fieldKey != null && fieldKey.equals("supplier")) {
            IFormView view = this.getView();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                view.showTipNotification(ResManager.loadKDString("请选择采购组织。", "QuotaPlugin_10", "scmc-pm-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                QFilter filter = SupplierHelper.getBizfunctionAndHoldFilter("supplier");
                // A null filter leaves the supplier list unfiltered instead of failing.
                if (filter != null) {
                    ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }

    }

    /**
     * Defaults a new record: the first validity row gets today as its effective date and the last
     * day of 2099 as its expiry date, both passed as yyyy-MM-dd strings.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c1 = Calendar.getInstance();
        Date now = c1.getTime();
        String effectdate = sdf.format(now);
        Calendar c2 = Calendar.getInstance();
        // Calendar months are zero-based, so 11 is December and the value is 2099-12-31. The time
        // of day stays that of the current moment, but the format drops it.
        c2.set(2099, 11, 31);
        Date lasttime = c2.getTime();
        String expirydate = sdf.format(lasttime);
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        // Only row 0 is written; with no entry rows nothing is set.
        if (entryRowCount >= 1) {
            this.getModel().setValue("effectdate", effectdate, 0);
            this.getModel().setValue("expirydate", expirydate, 0);
        }

        // All cycle fields start hidden and are shown only once the quota type is C.
        this.getView().setVisible(Boolean.FALSE, ALLFIELD);
    }

    /**
     * Restores cycle field visibility when data is bound, because the setVisible calls made during
     * editing are not stored with the record. For quota type C, calculatecycle is shown together
     * with the one start field that matches the stored cycle.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        final String quotatype = (String)model.getValue("quotatype");
        if ("C".equals(quotatype)) {
            final String calculatecycle = (String)model.getValue("calculatecycle");
            view.setVisible(Boolean.TRUE, new String[]{"calculatecycle"});
            if ("A".equals(calculatecycle)) {
                view.setVisible(Boolean.TRUE, new String[]{"startday"});
            }
            if ("B".equals(calculatecycle)) {
                view.setVisible(Boolean.TRUE, new String[]{"startweekday"});
            }
            if ("C".equals(calculatecycle)) {
                view.setVisible(Boolean.TRUE, new String[]{"startmonthday"});
            }
            if ("F".equals(calculatecycle)) {
                view.setVisible(Boolean.TRUE, new String[]{"startotherday"});
            }
            // For cycle D only the field of the current quarter, from
            // QuotaCalculateDTO.getCurrentSeason, is shown; a value outside 1 to 4 shows none.
            if ("D".equals(calculatecycle)) {
                int currentSeason = QuotaCalculateDTO.getCurrentSeason();
                if (currentSeason == 1) {
                    view.setVisible(Boolean.TRUE, new String[]{"startseasonone"});
                }
                if (currentSeason == 2) {
                    view.setVisible(Boolean.TRUE, new String[]{"startseasontwo"});
                }
                if (currentSeason == 3) {
                    view.setVisible(Boolean.TRUE, new String[]{"startseasonthree"});
                }
                if (currentSeason == 4) {
                    view.setVisible(Boolean.TRUE, new String[]{"startseasonfour"});
                }
            }
            if ("E".equals(calculatecycle)) {
                view.setVisible(Boolean.TRUE, new String[]{"startyearday"});
            }
        }
    }

    /**
     * Checks the cycle fields when submit is clicked. Each failed check shows a tip, cancels the
     * click and returns, so only the first problem is reported.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String operationKey = evt.getOperationKey();
        if (operationKey != null) {
            if ("submit".equals(operationKey)) {
                String quotatype = (String)model.getValue("quotatype");
                // The cycle fields matter only for quota type C; any other type submits without
                // these checks.
                if (!"C".equals(quotatype)) {
                    return;
                }

                String calculatecycle = (String)model.getValue("calculatecycle");
                // Both null and the empty string count as an unset combo value.
                if (calculatecycle == null || "".equals(calculatecycle)) {
                    view.showTipNotification(ResManager.loadKDString("配额算法是动态比例时，计算周期是必填项。", "QuotaPlugin_5", "scmc-pm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                // Cycles A and F hold dates and are only null-checked, while B and C hold combo
                // strings and are also checked against the empty string.
                if ("A".equals(calculatecycle)) {
                    Date start = (Date)model.getValue("startday");
                    if (start == null) {
                        view.showTipNotification(ResManager.loadKDString("计算周期是日时，日期字段是必填项。", "QuotaPlugin_6", "scmc-pm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

                String start;
                if ("B".equals(calculatecycle)) {
                    start = (String)model.getValue("startweekday");
                    if (start == null || "".equals(start)) {
                        view.showTipNotification(ResManager.loadKDString("计算周期是周时，起始日期字段是必填项。", "QuotaPlugin_7", "scmc-pm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

                if ("C".equals(calculatecycle)) {
                    start = (String)model.getValue("startmonthday");
                    if (start == null || "".equals(start)) {
                        view.showTipNotification(ResManager.loadKDString("计算周期是月时，起始日期字段是必填项。", "QuotaPlugin_8", "scmc-pm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

                if ("F".equals(calculatecycle)) {
                    Date startday = (Date)model.getValue("startotherday");
                    if (startday == null) {
                        view.showTipNotification(ResManager.loadKDString("计算周期是其他时，起始日期字段是必填项。", "QuotaPlugin_9", "scmc-pm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }

                // Cycles D and E have no required check. Instead, the start fields that belong to
                // the other of these two cycles are cleared before submitting.
                if ("D".equals(calculatecycle)) {
                    int currentSeason = QuotaCalculateDTO.getCurrentSeason();
                    this.setupEmptyField(currentSeason);
                }

                if ("E".equals(calculatecycle)) {
                    this.setupEmptyField();
                }
            }
        }
    }

    /**
     * Used for cycle D: clears startyearday so that only the quarterly start fields keep values.
     */
    private void setupEmptyField(int currentSeason) {
        IDataModel model = this.getModel();
        model.setValue("startyearday", null);
    }

    /**
     * Used for cycle E: clears the four quarterly start fields so that only startyearday keeps a
     * value.
     */
    private void setupEmptyField() {
        IDataModel model = this.getModel();
        model.setValue("startseasonone", null);
        model.setValue("startseasontwo", null);
        model.setValue("startseasonthree", null);
        model.setValue("startseasonfour", null);
    }

    /**
     * Blocks the newsubentry operation with a tip when no row is selected in the main grid; a null
     * selection and an empty one both count as none.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("newsubentry".equals(operateKey)) {
            int[] selectRows = ((EntryGrid)this.getControl("entryentity")).getSelectRows();
            if (selectRows == null || selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择有效期分录行。", "QuotaPlugin_12", "scmc-pm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    /**
     * Makes effectdate editable on every row just added to the main entry; rows added to other
     * entries are left as they are.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rows = e.getRowDataEntities();
        if (ENTRYENTITY.equals(entryName)) {
            for (RowDataEntity row : rows) {
                this.getView().setEnable(Boolean.TRUE, row.getRowIndex(), new String[]{"effectdate"});
            }
        }

    }

    /**
     * Dispatches each field change by property name. Only the first item of the change set is
     * read, so its row index decides which row is checked.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // When stopChange is true, the change was caused by this method rolling a value back, so
        // it is ignored. Without this guard the rollback would be validated again.
        String stopChange = (String)this.getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }

        String propName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Clearing a field skips every check, so an empty date, supplier, cycle or type never
        // reaches the switch. switchCalauteCycle relies on this, because it switches on a non-null
        // cycle value.
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }

        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Date effDate;
        Date expDate;
        switch (propName) {
            case "effectdate":
                effDate = (Date)newValue;
                expDate = (Date)this.getModel().getValue("expirydate", rowIndex);
                // Equal dates pass; only an effective date later than the expiry date is refused.
                // A missing expiry date skips the order check.
                if (expDate != null && effDate.compareTo(expDate) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("生效日期需小于失效日期。", "QuotaPlugin_0", "scmc-pm-formplugin", new Object[0]));
                    // The flag is set before the rollback and reset after it, so the nested change
                    // event returns early. The field goes back to oldValue on the same row.
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue("effectdate", oldValue, rowIndex);
                    this.getPageCache().put("stopChange", "false");
                } else {
                    // The dates are in order, so the row is next checked for overlap with the
                    // other validity rows.
                    this.checkDateRange(propName, oldValue, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));
                }
                break;
            case "expirydate":
                effDate = (Date)this.getModel().getValue("effectdate", rowIndex);
                expDate = (Date)newValue;
                // Mirrors the effective-date case: the expiry date is rolled back when it falls
                // before the row's effective date.
                if (effDate != null && effDate.compareTo(expDate) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("失效日期需大于等于生效日期。", "QuotaPlugin_1", "scmc-pm-formplugin", new Object[0]));
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue("expirydate", oldValue, rowIndex);
                    this.getPageCache().put("stopChange", "false");
                } else {
                    this.checkDateRange(propName, oldValue, rowIndex, this.getModel().getEntryRowEntity("entryentity", rowIndex));
                }
                break;
            case "supplier":
                this.checkSupplier(propName, newValue, rowIndex);
                break;
            case "calculatecycle":
                switchCalauteCycle();
                break;
            case "quotatype":
                switchQuotaType();
                break;
            case "material":
                DynamicObject material = (DynamicObject)newValue;
                // When the material has a masterid, its primary key is copied into
                // materialmasterid; otherwise that field keeps its value.
                if (material.getDynamicObject("masterid") != null) {
                    this.getModel().setValue("materialmasterid", material.getDynamicObject("masterid").getPkValue());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a quota type change. For type C, the cycle and monthly start fields are shown and
     * set to C and A. For A or B, all cycle fields are hidden and every field from
     * QuotaCalculateDTO.getAllFieldList is cleared. Any other type leaves the form unchanged.
     */
    private void switchQuotaType() {
        String quotatype = (String)this.getModel().getValue("quotatype");
        IFormView formView = this.getView();
        IDataModel model = this.getModel();
        if ("C".equals(quotatype)) {
            formView.setVisible(Boolean.TRUE, new String[]{"calculatecycle", "startmonthday"});
            model.setValue("calculatecycle", "C");
            model.setValue("startmonthday", "A");
        }

        if ("B".equals(quotatype) || "A".equals(quotatype)) {
            formView.setVisible(Boolean.FALSE, ALLFIELD);
            QuotaCalculateDTO.getAllFieldList().forEach(value -> {
                model.setValue(value, null);
            });
        }

    }

    /**
     * Applies a cycle change. All start fields are first hidden and then cleared through
     * QuotaCalculateDTO.getPartFieldList. After that, only the chosen cycle's field is shown, and
     * for C, D and E it is given a default.
     */
    private void switchCalauteCycle() {
        String calculatecycle = (String)this.getModel().getValue("calculatecycle");
        IFormView formView = this.getView();
        IDataModel model = this.getModel();
        LocalDate localDate = LocalDate.now();
        formView.setVisible(Boolean.FALSE, PARTFIELD);
        QuotaCalculateDTO.getPartFieldList().forEach(value -> {
            model.setValue(value, null);
        });
        switch (calculatecycle) {
            case "A":
                formView.setVisible(Boolean.TRUE, new String[]{"startday"});
                break;
            case "B":
                formView.setVisible(Boolean.TRUE, new String[]{"startweekday"});
                break;
            case "C":
                formView.setVisible(Boolean.TRUE, new String[]{"startmonthday"});
                model.setValue("startmonthday", "A");
                break;
            case "D":
                formView.setVisible(Boolean.TRUE, new String[]{"startseasonone", "startseasontwo", "startseasonthree", "startseasonfour"});
                // Quarter starts fall in the current year: for year Y the four fields become
                // Y-01-01, Y-04-01, Y-07-01 and Y-10-01.
                model.setValue("startseasonone", LocalDate.of(localDate.getYear(), 1, 1));
                model.setValue("startseasontwo", LocalDate.of(localDate.getYear(), 4, 1));
                model.setValue("startseasonthree", LocalDate.of(localDate.getYear(), 7, 1));
                model.setValue("startseasonfour", LocalDate.of(localDate.getYear(), 10, 1));
                break;
            case "E":
                formView.setVisible(Boolean.TRUE, new String[]{"startyearday"});
                // The yearly cycle starts on the first of January of the current year.
                model.setValue("startyearday", LocalDate.of(localDate.getYear(), 1, 1));
                break;
            // Cycles A, B and F only show their field without a default, which is why
            // beforeItemClick requires it on submit.
            case "F":
                formView.setVisible(Boolean.TRUE, new String[]{"startotherday"});
        }

    }

    /**
     * Clears a supplier just picked on a sub-entry row when its key repeats among the sub-entry
     * rows. The set holds only the new key; each other row's key is looked up in it, and a hit
     * marks a repeat. Example: new supplier 5 on row 0, row 1 has 7 and row 2 has 5.
     * Key 7 is not found, key 5 is found, so row 0 is cleared. Two other rows that share a
     * different supplier are not a repeat of the new one.
     */
    private void checkSupplier(String propName, Object newValue, int rowIndex) {
        DynamicObjectCollection subEntry = this.getModel().getEntryEntity("subentryentity");
        // With one row or none there is nothing to compare.
        if (subEntry.size() > 1) {
            Set<Long> set = new HashSet<>();
            DynamicObject newSupplier = (DynamicObject)newValue;
            set.add((Long)newSupplier.getPkValue());
            for (DynamicObject subRow : subEntry) {
                DynamicObject supplier = subRow.getDynamicObject("supplier");
                // skip empty rows, the edited row itself and suppliers other than the new one
                if (supplier == null || subRow.getInt("seq") - 1 == rowIndex || !set.contains((Long)supplier.getPkValue())) {
                    continue;
                }

                this.getView().showTipNotification(ResManager.loadKDString("有效期内该供应商已存在。", "QuotaPlugin_2", "scmc-pm-formplugin", new Object[0]));
                // The cleared value is empty, and propertyChanged ignores empty values, so no new
                // check starts.
                this.getModel().setValue(propName, null, rowIndex);
                return;
            }
        }
    }

    /**
     * Rolls the edited date back when the current row's period overlaps another row's period. Both
     * ends count as inclusive. Example: the current row covers day 10 to day 20 and another row
     * covers day 20 to day 30. Neither the after test nor the before test holds, so the edit is
     * undone. Rows missing either date are skipped, and seq is 1-based, hence the minus 1 to match
     * rowIndex.
     */
    private void checkDateRange(String propName, Object oldValue, int rowIndex, DynamicObject curRow) {
        if (curRow.getDate("effectdate") != null && curRow.getDate("expirydate") != null) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entrys) {
                // another row whose validity period overlaps the current row
                if (entry.getDate("effectdate") != null && entry.getDate("expirydate") != null
                        && rowIndex != entry.getInt("seq") - 1
                        && !curRow.getDate("effectdate").after(entry.getDate("expirydate"))
                        && !curRow.getDate("expirydate").before(entry.getDate("effectdate"))) {
                    // beginInit and endInit keep the rollback from firing propertyChanged, so no
                    // stopChange flag is needed here. updateView then pushes the restored value to
                    // the grid cell.
                    this.getModel().beginInit();
                    this.getModel().setValue(propName, oldValue, rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView(propName, rowIndex);
                    // The tip names the 1-based seq of the first overlapping row found; any later
                    // overlaps are not reported.
                    int seq = entry.getInt("seq");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前输入的行与第%1$s行有效期重叠，请重新输入。", "QuotaPlugin_3", "scmc-pm-formplugin", new Object[0]), seq));
                    return;
                }
            }
        }
    }
}
