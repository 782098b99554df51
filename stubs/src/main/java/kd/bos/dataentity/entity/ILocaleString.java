// Stand-in for the host platform's multi-language text interface (kd.bos).
package kd.bos.dataentity.entity;

public interface ILocaleString {

	String getLocaleValue();
}
