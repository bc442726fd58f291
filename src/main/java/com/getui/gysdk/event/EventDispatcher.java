/*
 * Passes internal SDK events to every registered handler through one shared instance. post calls
 * the handlers synchronously on the caller's thread.
 */
package com.getui.gysdk.event;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 事件分发: SDK内部的结果经此交给已注册的处理者
 */
public class EventDispatcher {

    public interface Handler {
        void handle(SdkEvent event);
    }

    private static final EventDispatcher instance = new EventDispatcher();

    /**
     * A copy-on-write set, so registering the same handler twice keeps one entry. post iterates a
     * snapshot, so a handler added during dispatch does not see the event being posted.
     */
    private final Set<Handler> handlers = new CopyOnWriteArraySet<Handler>();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void register(Handler handler) {
        handlers.add(handler);
    }

    public void post(SdkEvent event) {
        for (Handler handler : handlers) {
            handler.handle(event);
        }
    }
}
