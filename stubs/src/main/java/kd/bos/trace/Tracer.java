// Stand-in for the host platform's tracer (kd.bos): there is no tracing here.
package kd.bos.trace;

public class Tracer {

	public static TraceSpan create(String component, String operation) {
		return new TraceSpan();
	}
}
