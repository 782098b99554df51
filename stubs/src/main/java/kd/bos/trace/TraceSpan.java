// Stand-in for the host platform's trace span (kd.bos): there is no tracing here.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

	@Override
	public void close() {
	}
}
