package kd.scmc.pm.mservice.api;

/**
 * 采购变更申请单服务: the settings of purchase order change bills that other apps read.
 */
public interface PurChangeOrderBillService {

	/** 是否开启删除行功能 */
	Boolean getIsEnableDeleteLine();
}
