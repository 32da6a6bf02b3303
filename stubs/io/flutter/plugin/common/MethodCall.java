// Stand-in for the Flutter embedding's MethodCall, which no registry here serves.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under KEY when the arguments are a map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (!(arguments instanceof Map)) return null;
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
