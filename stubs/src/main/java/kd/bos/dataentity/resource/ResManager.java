package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resources: the text given is the text used.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
