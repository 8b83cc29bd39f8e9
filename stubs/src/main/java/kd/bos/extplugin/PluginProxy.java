package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the platform's extension plugin proxy. No extension plugins exist here, so each call
 * runs on the target itself.
 */
public class PluginProxy<T> {

    private final T target;

    private PluginProxy(T target) {
        this.target = target;
    }

    public static <T> PluginProxy<T> create(T target, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(target);
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(target));
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callAfter(call);
    }
}
