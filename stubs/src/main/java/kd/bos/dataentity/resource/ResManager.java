// Stand-in for the host platform's resource manager (kd.bos): there is one language here, so a text is given back as passed.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}

	/** The language of the texts. */
	public static String getLanguage() {
		return "zh_CN";
	}

	public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId,
			String systemType) {
		return new kd.bos.dataentity.entity.LocaleString(text);
	}
}
