// Stand-in for the Flutter embedding's BinaryMessenger, which no registry here serves. It also
// plays the Dart side: it keeps each channel's handler, lets a caller call a method or listen to
// an event channel by name, and records what the native side sends toward Dart. No codec, no threads.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final List<ToDart> sent = new ArrayList<>();

    /** Calls METHOD on CHANNEL as Dart would, and gives back what the handler answered. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Starts listening on an event channel; the events it sends are recorded. */
    public boolean listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override public void success(Object event) { record(channel, null, event, true); }
            @Override public void error(String code, String message, Object details) {
                record(channel, "error", code + " " + message, true);
            }
            @Override public void endOfStream() { record(channel, "endOfStream", null, true); }
        });
        return true;
    }

    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onCancel(arguments);
        return true;
    }

    /** Everything sent toward Dart since the last call, oldest first. */
    public List<ToDart> takeSent() {
        List<ToDart> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }

    void record(String channel, String method, Object arguments, boolean event) {
        sent.add(new ToDart(channel, method, arguments, event));
    }

    /** One method call or event from the native side toward Dart. */
    public static final class ToDart {
        public final String channel;
        public final String method;
        public final Object arguments;
        public final boolean event;

        ToDart(String channel, String method, Object arguments, boolean event) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.event = event;
        }

        @Override public String toString() {
            if (event) return "event " + channel + " " + (method == null ? "" : method + " ") + arguments;
            return "dart <- " + channel + " " + method + " " + arguments;
        }
    }

    /** What a method call was answered with. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override public void success(Object result) { answered = true; value = result; }
        @Override public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }
        @Override public void notImplemented() { answered = true; notImplemented = true; }

        @Override public String toString() {
            if (!answered) return "no answer";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + " " + errorMessage;
            return String.valueOf(value);
        }
    }
}
