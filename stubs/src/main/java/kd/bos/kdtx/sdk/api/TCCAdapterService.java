package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the base of a TCC participant: Try reserves, confirm makes it final, cancel
 * undoes Try.
 */
public abstract class TCCAdapterService {

    public abstract void Try(Object param) throws Exception;

    public abstract DtxResponse confirm(Object param, Object extra) throws Exception;

    public abstract void cancel(Object param) throws Exception;
}
