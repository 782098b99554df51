/*
 * Chooses between two quota lists from a system parameter and checks the user's permission before
 * the form opens. When the parameter is "A" or empty, it uses the pm_quota list; any other value
 * uses the pm_purquota list. preOpenForm sets the caption and cancels the open when the permission
 * check fails. afterCreateNewData then reads the same parameter again and shows the matching
 * bos_list inside the current form. It also records which list was shown in the page cache.
 */
package kd.scmc.pm.formplugin.basedata;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.pm.business.helper.QuotaHelper;

public class PurQuotaDymBillPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(PurQuotaDymBillPlugin.class);
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long userID = RequestContext.get().getCurrUserId();  //获取当前用户id
        try {
            FormShowParameter showParam = e.getFormShowParameter();
            String param = QuotaHelper.queryQuotaParam();//启动参数-配额方式
            //新版配额
            if ("A".equals(param)||StringUtils.isEmpty(param)){
                showParam.setCaption(ResManager.loadKDString("配额方案列表","PurQuotaDymBillPlugin_0", "scmc-pm-formplugin", new Object[0]));
                //检查配额方案的查看权限
                Boolean hasPermOrgResult = PermissionServiceHelper.checkPermission(userID, "02", "pm", "pm_quota", "47150e89000000ac");
                if (!hasPermOrgResult){   //没有查看权限
                    e.setCancel(true);	    //取消窗口显示，并设置提示信息
                    e.setCancelMessage(ResManager.loadKDString("无采购配额的查看权限。","PurQuotaDymBillPlugin_1", "scmc-pm-formplugin", new Object[0]));
                }
            }else{
                showParam.setCaption(ResManager.loadKDString("采购配额列表","PurQuotaDymBillPlugin_2", "scmc-pm-formplugin", new Object[0]));
                //旧版配额
                //检查采购配额的查看权限
                Boolean hasPermOrgResult = PermissionServiceHelper.checkPermission(userID, "02", "pm", "pm_purquota", "47150e89000000ac");
                if (!hasPermOrgResult){   //没有查看权限
                    e.setCancel(true);	    //取消窗口显示，并设置提示信息
                    e.setCancelMessage(ResManager.loadKDString("无采购配额的查看权限。","PurQuotaDymBillPlugin_3", "scmc-pm-formplugin", new Object[0]));
                }
            }
        }
        catch (Exception e1) {
        	// Any failure here is only logged: the event is never cancelled, so the form still
        	// opens without the permission check having decided anything.
        	log.error(e1.toString());
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            //根据参数的值，打开列表
            String param = QuotaHelper.queryQuotaParam();
            // The list opens with ShowType.InCurrentForm, so it replaces this form's content
            // instead of opening a new tab or window.
            ListShowParameter showParameter = new ListShowParameter();

            //参数非空且非新版时走旧版配额的列表，否则走新版配额的列表
            if (!"A".equals(param)&&!StringUtils.isEmpty(param)){
                showParameter.setFormId("bos_list");
                showParameter.setBillFormId("pm_purquota");
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                getView().showForm(showParameter);
                // The key quota_PageId records which list is shown, as "purquota" or
                // "quotaassign", for any later code on this page that reads the cache.
                getPageCache().put("quota_PageId","purquota");

            }else{
                showParameter.setFormId("bos_list");
                showParameter.setBillFormId("pm_quota");
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                getView().showForm(showParameter);
                getPageCache().put("quota_PageId","quotaassign");
            }
        }
        catch (Exception e1) {
        	log.error(e1.getMessage());
        }
    }

}
