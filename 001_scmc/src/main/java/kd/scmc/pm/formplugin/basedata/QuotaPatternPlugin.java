/*
 * Form plugin for the quota pattern setting. When a new form is created it fills the quotapattern
 * field from QuotaHelper. The save button replaces the contents of table t_pm_quotapattern through
 * raw SQL on the scm route. The sync button rebuilds pm_purquota records from pm_quota and
 * pm_quotaassign, and it passes three gates first: beforeClick offers the confirm only when
 * pm_purquota is empty, confirmCallBack starts datasync on Yes, and datasync refuses when the
 * stored pattern is "B". datasync then calls delPurQuota, groups assigned materials by quota and
 * hands batches to updatePurQuotaByAssign, which copies fields by matching names taken from the
 * pm_purquota metadata.
 */
package kd.scmc.pm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.business.helper.QuotaHelper;
import kd.scmc.pm.utils.CommonUtils;

public class QuotaPatternPlugin extends AbstractFormPlugin {
    /**
     * Shared batch limit, used both for the delete batches in delPurQuota and for the number of
     * quotas passed to each updatePurQuotaByAssign call.
     */
    private static final int batchSizeNum = 1000;
    private static final Log log = LogFactory.getLog(QuotaPatternPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons must be registered here, or beforeClick and click never receive them.
        this.addClickListeners("btndatasync", "btnsave");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        try {
            String param = QuotaHelper.queryQuotaParam();
            // A blank stored pattern leaves the field at its default. Any exception from the
            // lookup is caught below, so creating the form never fails because of it.
            if (!CommonUtils.isNull(param.trim())) {
                model.setValue("quotapattern", param);
            }
        } catch (Exception ex) {
            
            // Only the stack trace array is logged, not the exception message.
            log.error(Arrays.toString(ex.getStackTrace()));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        // The sync path starts here rather than in click, because the event has to be cancelled
        // until the user confirms.
        if ("btndatasync".equalsIgnoreCase(key)) {
            // Loads every pm_purquota record (no filter) just to count them. Sync is offered only
            // when the count is zero.
            DynamicObject[] purquotaDOs = BusinessDataServiceHelper.load("pm_purquota", "id", null);
            if (purquotaDOs.length == 0) {
                // The callback id is the lowered button key. The click is cancelled, and work
                // resumes in confirmCallBack only if the user answers Yes.
                this.getView().showConfirm(this.isToContinue(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                evt.setCancel(true);
            } else {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("采购配额中已有数据，无法执行配额分配模式基础数据的同步。",
                                "QuotaPatternPlugin_4", "scmc-pm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("btnsave".equalsIgnoreCase(key)) {
            // Reads the pattern from the form, not from QuotaHelper, so the value saved is
            // whatever the user selected.
            String quotapattern = this.getModel().getValue("quotapattern").toString();
            if (quotapattern.equals("")) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("配额模式为空，不能保存。",
                                "QuotaPatternPlugin_0", "scmc-pm-formplugin", new Object[0]));
            } else {

                long currentUserId = UserServiceHelper.getCurrentUserId();
                Date date = new Date(System.currentTimeMillis());
                // The row id is a fixed constant, so the table holds one row identified by that id
                // after each save.
                Object[] param = new Object[] {1673226188031524864L, quotapattern, currentUserId, date};
                try {
                    String delSql = "delete  from t_pm_quotapattern";
                    // Clearing the whole table before the insert keeps it to a single pattern row.
                    executeSql(delSql, null);
                    String savSql =
                            "insert into t_pm_quotapattern(fid,fquotapattern,fcreatorid,fcreatetime) values(?,?,?,?) ";
                    // The success or failure message follows the Boolean from DB.execute. Any
                    // exception also shows the failure message and is logged with its cause.
                    Boolean issuccess = executeSql(savSql, param);
                    if (issuccess) {
                        this.getView()
                                .showSuccessNotification(ResManager.loadKDString("保存成功。", "QuotaPatternPlugin_1",
                                        "scmc-pm-formplugin", new Object[0]));
                    } else {
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("保存失败。", "QuotaPatternPlugin_2",
                                        "scmc-pm-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("保存失败。", "QuotaPatternPlugin_2",
                                    "scmc-pm-formplugin", new Object[0]));
                }
            }
        }
    }

    private String isToContinue() {
        return ResManager.loadKDString(
                "1.“配额方案”如有二开扩展，同步数据前请处理完“采购配额”元数据的处理；2.同步数据前会先清空“采购配额”中的数据。",
                "QuotaPatternPlugin_3", "scmc-pm-formplugin", new Object[0]);
    }

    // 对话框回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The callback id is not checked. The Yes result alone decides whether datasync runs.
        if (e.getResult() == MessageBoxResult.Yes) {
            // 数据同步
            this.datasync();
        } else {
            return;
        }
    }

    // 基础数据同步逻辑
    private void datasync() {
        String quotaPattern = "";
        try {
            // If the lookup throws, quotaPattern stays "" and the sync goes ahead.
            quotaPattern = QuotaHelper.queryQuotaParam();
        } catch (Exception e) {
            
            log.error(Arrays.toString(e.getStackTrace()));
        }
        // Sync is refused only when the pattern is exactly "B". Any other value, including empty,
        // proceeds.
        if (!(quotaPattern.equals("")) && quotaPattern.equals("B")) {
            // 当配额模式是采购配额，不允许数据同步
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前为【采购配额模式】，不允许同步数据。",
                            "QuotaPatternPlugin_7", "scmc-pm-formplugin", new Object[0]));
        } else {
            // Old purchase quotas are removed before the assignments are read. If there are no
            // assignments, pm_purquota ends up cleared and the "no data" message is shown.
            delPurQuota();
            // 配额分配单据
            DynamicObject[] idsAssign = BusinessDataServiceHelper.load("pm_quotaassign", "quota,material", null);
            if (idsAssign.length == 0) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("没有需要同步的数据。", "QuotaPatternPlugin_6",
                                "scmc-pm-formplugin", new Object[0]));
            } else {
                // 找到采购配额数据实体
                MainEntityType meta = MetadataServiceHelper.getDataEntityType("pm_purquota");
                Map<String, IDataEntityProperty> allFields = meta.getAllFields();
                Map<String, String> headMap = new HashMap<>(16);
                Map<String, String> entryMap = new HashMap<>(16);
                // Splits pm_purquota fields by owner: fields on the main entity become header
                // keys, and entry fields become entry keys. Fields on other kinds of parent are
                // dropped. Each map is keyed and valued by the same name, and only the key sets
                // are used later.
                for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                    if (allFields.get(entry.getKey()).getParent() instanceof MainEntityType) {
                        headMap.put(entry.getKey(), entry.getKey());
                    } else if (allFields.get(entry.getKey()).getParent() instanceof EntryType) {
                        entryMap.put(entry.getKey(), entry.getKey());
                    }
                }
                // These system fields are added explicitly so that id, masterid and the entry seq
                // are always handled by the copy loops.
                headMap.put("masterid", "masterid");
                headMap.put("id", "id");
                entryMap.put("seq", "seq");
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pm_quota");
                Map<Long, List<Long>> quotaMaterialMap = new HashMap<>(16);
                // Groups material ids by quota id. Assignments with a null quota or material are
                // skipped. A material assigned twice to one quota appears twice in its list and so
                // produces duplicate rows.
                for (int j = 0; j < idsAssign.length; ++j) {
                    DynamicObject quota = (DynamicObject) idsAssign[j].get("quota");
                    DynamicObject material = (DynamicObject) idsAssign[j].get("material");
                    if (!(quota == null || material == null)) {
                        if (quotaMaterialMap.get(quota.getPkValue()) == null) {
                            List<Long> materialLst = new ArrayList<>(16);
                            materialLst.add((Long) material.getPkValue());
                            quotaMaterialMap.put((Long) quota.getPkValue(), materialLst);
                        } else {
                            quotaMaterialMap.get(quota.getPkValue()).add((Long) material.getPkValue());
                        }
                    }
                }
                Map<Long, List<Long>> batchMap = new HashMap<>(16);
                // Flushes every 1000 quotas. For example, 2500 quotas run as batches of 1000, 1000
                // and the remaining 500 at the end. HashMap order decides which quotas share a
                // batch.
                for (Map.Entry<Long, List<Long>> qm : quotaMaterialMap.entrySet()) {
                    batchMap.put(qm.getKey(), qm.getValue());
                    if (batchMap.size() >= batchSizeNum) {
                        updatePurQuotaByAssign(batchMap, (DynamicObjectType) dataEntityType, headMap, entryMap);
                        batchMap.clear();
                    }
                }
                if (batchMap.size() > 0) {
                    updatePurQuotaByAssign(batchMap, (DynamicObjectType) dataEntityType, headMap, entryMap);
                }
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("数据同步完成。", "QuotaPatternPlugin_5", "scmc-pm-formplugin", new Object[0]));
            }
        }
    }

    // 清空采购配额旧数据
    private void delPurQuota() {
        // 清空采购配额数据
        DynamicObject[] quotaIds = BusinessDataServiceHelper.load("pm_quota", "id", null);
        Set<Long> quotaIdsSet = new HashSet<>(16);
        QFilter delQFilter = new QFilter("id", "in", quotaIdsSet);
        for (int i = 0; i < quotaIds.length; ++i) {
            quotaIdsSet.add((Long) quotaIds[i].get("id"));
            // The check uses >, so a delete is issued once the set reaches 1001 ids, and the set
            // is emptied after each delete.
            if (quotaIdsSet.size() > batchSizeNum) {
                DeleteServiceHelper.delete("pm_purquota", new QFilter[] {delQFilter});
                quotaIdsSet.clear();
            }
        }
        // Handles the ids left over after the last full batch.
        if (quotaIdsSet.size() > 0) {
            DeleteServiceHelper.delete("pm_purquota", new QFilter[] {delQFilter});
        }
    }

    // 根据配额创建采购配额数据
    private void updatePurQuotaByAssign(Map<Long, List<Long>> quotaMaterialMap, DynamicObjectType objType,
            Map<String, String> headMap, Map<String, String> entryMap) {
        // 采购配额
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pm_purquota");
        EntityType purquotaEntryET = dataEntityType.getAllEntities().get("entryentity");

        // 配额
        DynamicObject[] quotaObjs = BusinessDataServiceHelper.load(quotaMaterialMap.keySet().toArray(), objType);
        DynamicObject[] newPurQuotaObjs = new DynamicObject[quotaObjs.length];
        for (int m = 0; m < quotaObjs.length; ++m) {
            DynamicObject oldQuota = quotaObjs[m];
            DynamicObject newPurQuota = new DynamicObject((DynamicObjectType) dataEntityType);
            for (String headKey : headMap.keySet()) {
                // The header is copied field by field under the pm_purquota names. Category is
                // forced to a fixed id, and the id is reused from the quota so that delPurQuota
                // can find the record later by quota id.
                if (headKey.equals("quotacategory")) {
                    // 采购配额
                    newPurQuota.set(headKey, 1655002785558592512L);
                } else if (headKey.equals("id")) {
                    // 采购配额使用配额ID
                    newPurQuota.set("id", quotaObjs[m].getPkValue());
                } else {
                    newPurQuota.set(headKey, quotaObjs[m].get(headKey));
                }
            }

            DynamicObjectCollection newPurQuotaEntryCol = newPurQuota.getDynamicObjectCollection("entryentity");

            DynamicObjectCollection oldQuotaEntryCol = oldQuota.getDynamicObjectCollection("entryentity");
            int seq = 0;
            // Builds one row per entry × assigned material × sub-entry. For example, 2 entries, 3
            // materials and 4 sub-entries each give 24 rows with seq 0 to 23 across the whole
            // quota.
            for (DynamicObject oldEntry : oldQuotaEntryCol) {
                for (Long mat : quotaMaterialMap.get(oldQuota.getPkValue())) {
                    DynamicObjectCollection oldSubEntryCol = oldEntry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject oldSubEntry : oldSubEntryCol) {
                        DynamicObject newPurQuotaEntry = new DynamicObject((EntityType) purquotaEntryET);
                        for (String entryKey : entryMap.keySet()) {
                            // The material comes from the assignment, not from the quota. The six
                            // date and audit fields come from the parent entry (the else branch),
                            // description takes the entry's comment, seq takes the running
                            // counter, procedure is left unset, and every other field is read from
                            // the sub-entry.
                            if (entryKey.equals("material")) {
                                newPurQuotaEntry.set(entryKey, mat);
                            } else if (!(entryKey.equals("effectdate")) && !(entryKey.equals("expirydate"))
                                    && !(entryKey.equals("entrymodifier")) && !(entryKey.equals("entrymodifytime"))
                                    && !(entryKey.equals("entrycreator")) && !(entryKey.equals("entrycreatetime"))) {
                                if (entryKey.equals("description")) {
                                    newPurQuotaEntry.set(entryKey, oldEntry.get("comment"));
                                } else if (entryKey.equals("seq")) {
                                    newPurQuotaEntry.set("seq", seq);
                                } else if (!(entryKey.equals("procedure"))) {
                                    newPurQuotaEntry.set(entryKey, oldSubEntry.get(entryKey));
                                }
                            } else {
                                newPurQuotaEntry.set(entryKey, oldEntry.get(entryKey));
                            }
                        }
                        ++seq;
                        newPurQuotaEntryCol.add(newPurQuotaEntry);
                    }
                }
            }
            newPurQuotaObjs[m] = newPurQuota;
        }
        // All purchase quotas of the batch are saved in one call after every object has been
        // built.
        SaveServiceHelper.save(newPurQuotaObjs);
    }

    private Boolean executeSql(String sql, Object[] param) throws Exception {
        try {
            // 设置sql数据源
            DBRoute scmcRoute = new DBRoute("scm");
            // Statements run against the "scm" route. The Boolean result is passed back to the
            // caller unchanged.
            return DB.execute(scmcRoute, sql, param);
        } catch (Exception e) {
            // Any failure is rethrown as a checked Exception that wraps the cause, and click
            // catches it to report the failed save.
            throw new Exception(e);
        }
    }
}
