package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.tcc.TCCSession;

/**
 * Stand-in for the distributed transaction factory.
 */
public class DtxFactory {

    public static TCCSession createTCC(String sceneCode) {
        return new TCCSession(sceneCode);
    }
}
