// Stand-in for the host platform's operation message (kd.bos).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

	String getMessage();

	ErrorLevel getLevel();

	Object getPkValue();

	String getTitle();
}
