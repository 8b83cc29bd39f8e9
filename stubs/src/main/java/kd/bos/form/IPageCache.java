package kd.bos.form;

/**
 * Stand-in for a form page's cache of strings.
 */
public interface IPageCache {

    void put(String key, String value);

    String get(String key);
}
