// Stand-in for the host platform's page cache (kd.bos): text values a form's plug-ins keep between events.
package kd.bos.form;

public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	void remove(String key);
}
