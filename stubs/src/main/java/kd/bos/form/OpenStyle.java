// Stand-in for the host platform's way of opening a form (kd.bos).
package kd.bos.form;

public class OpenStyle {

	private ShowType showType = ShowType.MainNewTabPage;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
