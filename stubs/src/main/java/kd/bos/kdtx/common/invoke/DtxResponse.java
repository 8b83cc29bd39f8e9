package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for a participant's answer to confirm; the participants here answer null.
 */
public class DtxResponse {
}
