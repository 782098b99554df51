/*
 * Fills a zero material master id in the focus settle rule table using material purchase info. It
 * reads rows from the scm database whose master id is 0 but whose material id is set. It then
 * looks up fmasterid for those material ids in the sys database and writes the values back in
 * batched, transactional updates. The work runs through a thread pool, and the shared
 * UpgradeResult records either success or the last error.
 */
package kd.scmc.pm.vmi.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

public class VMIMaterialMasteridUpgradeServiceImpl implements IUpgradeService {

    private static Log log = LogFactory.getLog(VMIMaterialMasteridUpgradeServiceImpl.class);
    /**
     * Number of update rows sent per executeBatch call and per transaction.
     */
    private static final int BATCH_SIZE = 2000;

    /**
     * Pairs a source material id column with the master id column to fill. doUpdate builds its
     * query from each pair, but its UPDATE statement names fmaterialmasterid directly.
     */
    private Map MaterialMasteridMap = new HashMap(16) {
        {
            //源单id字段，更新目的masterid字段
            put("fmaterialid", "fmaterialmasterid");
        }
    };
    //源单
    private static final String sourcelistentryTable = "t_pm_vmifocussettlerule";
    //目的表，所在数据中心为sys
    private static final String materialpurinfoTable = "t_bd_materialpurinfo";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        //pm表所在数据中心为scm,因为要同时处理pm和bd，这里路由通过传参实现
        DBRoute dbRoute = new DBRoute("scm");
        // doUpdate is handed to ThreadPools.executeOnce under this class name, and result is
        // returned straight away; doUpdate writes its outcome into that same object.
        ThreadPools.executeOnce(this.getClass().getName(),
                () -> doUpdate(dbRoute, sourcelistentryTable, materialpurinfoTable, result));
        return result;
    }

    private void doUpdate(DBRoute dbRoute, String sourceTable, String materialpurinfoTable, UpgradeResult result) {
        Iterator<Map.Entry<String, String>> it = MaterialMasteridMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            //查询分录Id和物料id
            //加了material_id <> 0,不处理脏数据
            String sql_material = "select FID, "
                    + entry.getKey()
                    + " from " +
                    sourceTable
                    +" WHERE "+entry.getValue()+" = 0 " +
                     " and " + entry.getKey() + " <> 0";
            DataSet ds = null;
            DataSet masterids = null;
            List<Object[]> paramList = new ArrayList<>();
            List<Object> materialIDs = new ArrayList<>();
            Map<Object, Object> materialEntryIDs = new HashMap<>();
            Map<Object, Object> materialMasterids = new HashMap<>();
            boolean failed = false;

            try {
                ds = queryDataSet(dbRoute, sql_material);

                for (Row row : ds) {
                    materialIDs.add(row.get(entry.getKey()));
                    materialEntryIDs.put(row.get("FID"), row.get(entry.getKey()));
                }

                // With nothing to fill, this return ends the whole method and leaves result
                // without the success flag that is set at the end.
                if (materialIDs.size() == 0) {
                    if (ds != null) {
                        ds.close();
                    }
                    return;
                }

                //根据物料id批量查询masterid
                DBRoute sysRoute = new DBRoute("sys");
                SqlBuilder sql_materialpurinfo = new SqlBuilder();
                sql_materialpurinfo.append("SELECT fmasterid,fid FROM "
                        + materialpurinfoTable
                        + " WHERE ");
                sql_materialpurinfo.appendIn("fid", materialIDs.toArray());
                masterids = DB.queryDataSet(this.getClass().getName(), sysRoute, sql_materialpurinfo);
                for (Row row : masterids) {
                    // A null fmasterid is stored as 0. Material ids missing from this table get no
                    // entry, so their rows are not updated.
                    materialMasterids.put(row.get("fid"), row.get("fmasterid") != null ? row.get("fmasterid") : 0);
                }

                // This also returns before reaching the success flag below; the finally block
                // still closes both data sets.
                if (materialEntryIDs.size() == 0 || materialMasterids.size() == 0) {
                    return;
                }
                //批量更新
                Iterator<Map.Entry<Object, Object>> materialEntryIDsIterator = materialEntryIDs.entrySet().iterator();
                String sql_update = "UPDATE " + sourceTable
                        + " SET fmaterialmasterid = ? WHERE FID = ? AND fmaterialmasterid = 0";

                while (materialEntryIDsIterator.hasNext()) {
                    Map.Entry<Object, Object> objectEntry = materialEntryIDsIterator.next();

                    if (objectEntry.getValue() != null && materialMasterids.get(objectEntry.getValue()) != null) {
                        Object[] params = new Object[] { materialMasterids.get(objectEntry.getValue()), objectEntry.getKey() };
                        paramList.add(params);
                    }

                    // Flushes every 2000 rows in a transaction of its own. For example, 4500
                    // matching rows go out as 2000, then 2000, then the remaining 500 in the block
                    // after the loop.
                    if (paramList.size() >= BATCH_SIZE) {
                        try (TXHandle txHandle = TX.required(this.getClass().getName())) {
                            try {
                                executeBatch(dbRoute, sql_update, paramList);
                            } catch (Throwable e) {
                                // Only this batch is rolled back; batches committed earlier stay,
                                // and the loop carries on with later rows.
                                txHandle.markRollback();
                                failed = true;
                                result.setSuccess(false);
                                String err = "materialmasterid field upgrade failed! table name: " + sourceTable
                                        + " field name : " + entry.getValue()
                                        + e;
                                result.setErrorInfo(err);
                                result.setLog(err);
                                log.info(err);
                            } finally {
                                // The list is cleared even on failure, so failed rows are not
                                // resent with the next batch.
                                paramList.clear();
                            }
                        }
                    }
                }

                // Sends the rows left over after the loop in one final transaction.
                if (!paramList.isEmpty() && paramList.size() < BATCH_SIZE) {
                    try (TXHandle txHandle = TX.required(this.getClass().getName())) {
                        try {
                            executeBatch(dbRoute, sql_update, paramList);
                        } catch (Throwable e) {
                            txHandle.markRollback();
                            failed = true;
                            result.setSuccess(false);
                            String err = "materialmasterid field upgrade failed! table name: " + sourceTable
                                    + " field name : " + entry.getValue()
                                    + e;
                            result.setErrorInfo(err);
                            result.setLog(err);
                            log.info(err);
                        }
                    }
                }

            } catch (Throwable e) {
                failed = true;
                result.setSuccess(false);
                String err = "materialmasterid field upgrade failed! table name: " + sourceTable + " field name : " + entry.getValue()
                        + e;
                result.setErrorInfo(err);
                result.setLog(err);
                log.info(err);
            } finally {
                if (ds != null) {
                    ds.close();
                }
                if (masterids != null) {
                    masterids.close();
                }
            }
            // Success is set only when no step failed for this column pair; any failure leaves
            // success false along with its error text.
            if (!failed) {
                result.setSuccess(true);
                result.setLog("Amount field upgrade success!");
            }
        }
    }

    private void executeBatch(DBRoute dbRoute, String sql_update, List<Object[]> paramList) {
        DB.executeBatch(dbRoute, sql_update, paramList);
    }

    private DataSet queryDataSet(DBRoute dbRoute, String sql_query) {
        return DB.queryDataSet(this.getClass().getName(), dbRoute, sql_query);
    }
}
