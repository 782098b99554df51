// Stand-in for the host platform's distributed-transaction answer (kd.bos): what a transaction service gives back.
package kd.bos.kdtx.common.invoke;

public abstract class DtxResponse {
}
