// Stand-in for Flutter's BinaryMessenger: no codec and no engine; each channel leaves the handler
// that the plugin set under the channel's name, where the host finds it.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    /**
     * Takes any object, where Flutter's takes a BinaryMessageHandler; null clears the channel in
     * both.
     */
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The handler set on {@code channel}, or null. */
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
