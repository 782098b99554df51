/*
 * Fills an empty material master column in a source table from a material table. For each mapped
 * column pair, it selects rows whose target column is 0 and whose source column is nonzero. It
 * then looks up each referenced material's master id on the "sys" route and writes that id back by
 * FID. doUpdate is the only entry point and reports through the UpgradeResult it is given. The two
 * private helpers wrap the platform DB query and batch calls. Updates are sent in groups of at
 * most BATCH_SIZE, each under a handle from TX.required.
 */
package kd.scmc.pm.mservice.upgrade.base;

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

/**
 * 物料字段数据升级处理类--基础数据表
 * 
 *
 */
public class MaterialMasteridUpgradeService implements IUpgradeService {

	private static Log log = LogFactory.getLog(MaterialMasteridUpgradeService.class);

	/**
	 * 每批最多2000条
	 */
	private static final int BATCH_SIZE = 2000;
	//把表字段做映射关系
	//有多个字段或其他表字段做映射，可增加  mterialidField,	MaterialMasteridField  的映射关系
	private Map MaterialMasteridMap = new HashMap(16) {
		{
			// Key is the column read from the source table and matched against fid in the material
			// table; value is the column to fill. Each entry gets one pass of the loop in
			// doUpdate.
			put("fmaterialid", "fmaterialmasterid");
		}
	};

	public void doUpdate(DBRoute dbRoute, String sourceTable, String materialpurinfoTable, UpgradeResult result) {

		Iterator<Map.Entry<String, String>> it = MaterialMasteridMap.entrySet().iterator();
		boolean failed = false;
		while (it.hasNext()) {

			Map.Entry<String, String> entry = it.next();

			// Only rows still holding 0 in the target column are picked, so a row already filled
			// is not selected again on a rerun.
			String sqlMaterial = "select FID, " + entry.getKey() + " from " + sourceTable + " WHERE "
					+ entry.getValue() + " = 0  and " + entry.getKey() + " <> 0";

			DataSet ds = null;
			DataSet masterids = null;
			List<Object[]> paramList = new ArrayList();
			List<Object> materialIDs = new ArrayList();
			// Maps each source row's FID to its material id; a duplicate FID keeps the last
			// material read.
			Map<Object, Object> materialEntryIDs = new HashMap();
			Map<Object, Object> materialMasterids = new HashMap();

			try {
	 
				ds = this.queryDataSet(dbRoute, sqlMaterial);
				for (Row row : ds) {
					materialIDs.add(row.get(entry.getKey()));
					materialEntryIDs.put(row.get("FID"), row.get(entry.getKey()));
	 
				}
				// With no candidate rows this returns from doUpdate at once, leaving result
				// unchanged and skipping any later map entries.
				if (materialIDs.size() == 0) {
					if (ds != null) {
						ds.close();
					}
					return;
				}
	 
				//物料主组织物料id
			    DBRoute sysRoute = new DBRoute("sys");
				SqlBuilder sqlMaterialPurInfo = new SqlBuilder();
				sqlMaterialPurInfo.append("SELECT fmasterid,fid FROM " + materialpurinfoTable + " WHERE ", new Object[0]);
				sqlMaterialPurInfo.appendIn("fid", materialIDs.toArray());
				   
				masterids = DB.queryDataSet(this.getClass().getName(), sysRoute, sqlMaterialPurInfo);
	 
				 
				for (Row row : masterids) {
					// A null master id is stored as 0, so that row is later written with 0.
					materialMasterids.put(row.get("fid"),
							row.get("fmasterid") != null ? row.get("fmasterid") : Integer.valueOf(0));
				}
	 
				//物料id、分录id、主组织物料id保存到map后，进行逐条替换；
				if (materialEntryIDs.size() == 0 || materialMasterids.size() == 0) {
					return;
				}
				Iterator<Map.Entry<Object, Object>> materialEntryIDsIterator = materialEntryIDs.entrySet().iterator();

				log.info("需要更新的物料信息集合materialMasterids："+materialMasterids);
				Map.Entry<Object, Object> objectEntry;
				
				// The fmaterialmasterid = 0 guard repeats the selection condition, so a row filled
				// between the query and the update is left as it is.
				String sqlUpdate="UPDATE "+sourceTable+" SET fmaterialmasterid = ? WHERE FID = ? AND fmaterialmasterid = 0";
				
				while (materialEntryIDsIterator.hasNext()) {

					objectEntry = materialEntryIDsIterator.next();

					// Rows whose material was not found in the material table get no parameter and
					// stay at 0.
					if (objectEntry.getValue() != null && materialMasterids.get(objectEntry.getValue()) != null) {
						Object[] params = new Object[] {materialMasterids.get(objectEntry.getValue()), objectEntry.getKey()
						};

						paramList.add(params);
						 
					}

					/*
					 * 达到每批最大的容量进行更新操作
					 */
					if (paramList.size() >= BATCH_SIZE) {
						// Once 2000 parameter rows accumulate they are flushed. The finally block
						// empties the list whether or not the batch succeeded, so a failed batch
						// is not carried into the next one.
						TXHandle h = TX.required(this.getClass().getName());
						try {
							try {
								this.executeBatch(dbRoute, sqlUpdate, paramList);
								paramList.clear();
							} catch (Throwable e) {
								// A failure marks the handle for rollback and records the message
								// in result, but the loop keeps going and later rows are still
								// tried.
								h.markRollback();
								result.setSuccess(false);
								failed = true;
								String err = "materialmasterid field upgrade failed! table name: " + sourceTable
										+ " field name : " + entry.getValue() + e.getMessage();
								result.setErrorInfo(err);
								result.setLog(err);
								log.info(err);

							}
						} finally {
							paramList.clear();
							if (h != null) {
								h.close();
							}
						}
					}
				}

				// Flushes the remainder after the loop. For example, 4500 matches give two full
				// batches inside the loop and 500 here.
				if (!paramList.isEmpty() && paramList.size() < BATCH_SIZE) { //不满足最大批次的（即小于2000）
					TXHandle h = TX.required(this.getClass().getName());
					try {
						try {
							this.executeBatch(dbRoute, sqlUpdate, paramList);
						} catch (Throwable e) {
							h.markRollback();
							result.setSuccess(false);
							failed = true;
							String err = "materialmasterid field upgrade failed! table name: " + sourceTable
									+ " field name : " + entry.getValue() + e.getMessage();
							result.setErrorInfo(err);
							result.setLog(err);
							log.info(err);
						}
					} finally {
						if (h != null) {
							h.close();
						}
					}
				}

			} catch (Throwable e) {
				// Any other error, such as one raised by a query, ends this entry's work with the
				// message recorded; the finally block below closes both data sets.
				result.setSuccess(false);
				failed = true;
				String err = "materialmasterid field upgrade failed! table name: " + sourceTable + " field name : "
						+ entry.getValue() + e.getMessage();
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

			// failed is shared across entries, so once any entry fails, a later entry does not
			// reset success to true.
			if (!failed) {
				result.setSuccess(true);
				result.setLog("Amount field upgrade success!");
			}
		}

	}

	private void executeBatch(DBRoute dbRoute, String sqlUpdate, List<Object[]> paramList) {
		DB.executeBatch(dbRoute, sqlUpdate, paramList);
	}

	private DataSet queryDataSet(DBRoute dbRoute, String sqlQuery) {
		return DB.queryDataSet(this.getClass().getName(), dbRoute, sqlQuery);
	}
}
