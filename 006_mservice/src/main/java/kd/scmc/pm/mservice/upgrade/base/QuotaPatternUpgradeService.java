/*
 * Seeds the quota pattern table with one default row before an upgrade SQL script runs, but only
 * while that table is empty. The default depends on whether the quota assignment table has rows:
 * if it does, the pattern is "A" (allocation by quota), otherwise "B" (allocation by percentage).
 * queryDB counts rows and executeUpgrade runs the insert, both on the "scm" route.
 */
package kd.scmc.pm.mservice.upgrade.base;

import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class QuotaPatternUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(QuotaPatternUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
     
        try {
    		// Both counts come from queryDB; if either throws, the insert is skipped and the error
    		// is only logged.
    		Integer quotaAssignNum=queryDB("t_pm_quotaassign");
    		Integer quotaPatternNum=queryDB("t_pm_quotapattern");
    		Integer zero=0;
    		
    		// A non-empty pattern table means a pattern already exists, so nothing is written and
    		// a rerun adds no second row.
    		if(quotaPatternNum.compareTo(zero)==0) {		
                
    			if(quotaAssignNum.compareTo(zero)>0) {
    				
    				final Date date = new Date(System.currentTimeMillis()) ;
    				Object[] param = new Object[4];
     	            // Both branches insert the same fixed FID, creator 1 and the current time;
     	            // only the pattern code differs.
     	            param[0] = 1673226188031524864L;//ID
     	            param[1] = "A";//按配额分配
     	    		param[2] = 1 ;//创建人
     	    		param[3] =date ;//创建时间

     	    		String sql =  "INSERT INTO T_PM_QUOTAPATTERN(FID,FQUOTAPATTERN,FCREATORID,FCREATETIME)  values(?,?,?,?) ";
     	    		executeUpgrade(sql,param);
    			}else {		
    				final Date date = new Date(System.currentTimeMillis()) ;
    				Object[] param = new Object[4];
     	            param[0] = 1673226188031524864L;//ID
     	            param[1] = "B";//按百分比分配
     	    		param[2] = 1 ;//创建人
     	    		param[3] =date ;//创建时间

     	    		String sql =  "INSERT INTO T_PM_QUOTAPATTERN(FID,FQUOTAPATTERN,FCREATORID,FCREATETIME)  values(?,?,?,?) ";
     	    		executeUpgrade(sql,param);
    			}
    			
    			
    		}
    	
        } catch (Exception e) {
        	
        	// The stack trace is logged and the exception swallowed, so the caller sees no
        	// failure.
        	log.error(Arrays.toString(e.getStackTrace()));
		}
        // Returns null on every path, including after a successful insert.
        return null;
    }
  
	/**
	 * Runs select count(*) on the named table and returns the last value read, or 0 if no row
	 * comes back. Any failure is rethrown wrapped in a new Exception.
	 */
	public static Integer queryDB(String tablename) throws Exception {
		              
		try {
			
           DBRoute scmRoute = new DBRoute("scm");
           String querySql =  "select count(*) as rownum from " + tablename;
           DataSet paramRows = DB.queryDataSet("quotaparamupgrade", scmRoute, querySql);
           Integer rownum = 0;
           try {
           for(Row row : paramRows){
        	   
        	   rownum=row.getInteger("rownum");
           }
           } finally {
        	   paramRows.close();
           }
           
           return rownum; 
           
		}catch (Exception e) {
			throw new Exception(e);
		}
		 
     }

	private Boolean executeUpgrade(String sql,Object[] param) throws Exception  {

		try {
			
			DBRoute scmcRoute = new DBRoute("scm");
			return DB.execute(scmcRoute,sql,param);
			
		}catch (Exception e) {
			throw new Exception(e);
		}
		
	} 
    
}
