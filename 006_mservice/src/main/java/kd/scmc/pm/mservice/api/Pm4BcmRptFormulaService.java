package kd.scmc.pm.mservice.api;

import java.io.IOException;
import java.text.ParseException;

/**
 * 合并报表取数公式服务: the purchase order formulas of the consolidation reports: their values and their
 * definitions.
 */
public interface Pm4BcmRptFormulaService {

	/** 根据公式名称分发计算 */
	String dispatchCal(String formulaName, String paramJson) throws ParseException;

	/** 公式定义及目录 */
	String getFormulaDef() throws IOException;
}
