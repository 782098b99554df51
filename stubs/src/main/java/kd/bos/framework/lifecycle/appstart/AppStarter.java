// Stand-in for the host platform's app starter interface (kd.bos): the host runs an app's starter when it boots.
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

	void start();
}
