/*
 * Buffers event-channel events until a sink is attached, then replays them in the order they
 * arrived. Each success, error or end-of-stream call queues its event and then tries a flush. With
 * no sink the queue only grows, and setSink drains it. Errors and end-of-stream are stored as
 * private marker objects, so the flush can call the matching sink method.
 */
package brirozo.player;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

final class EventSinkBuffer  implements EventChannel.EventSink {
    private ArrayList<Object> pending = new ArrayList<Object>();
    private EventChannel.EventSink sink;
    private boolean closed = false;

    /**
     * Passing null, as a cancelled listener does, makes later events queue again until a new sink
     * arrives.
     */
    public void setSink(EventChannel.EventSink sink) {
        this.sink = sink;
        flush();
    }

    @Override
    public void endOfStream() {
        enqueue(new EndOfStreamEvent());
        flush();
        // Set after the flush, so the end marker itself is still queued. From then on enqueue
        // drops every event, but anything still pending is delivered on the next setSink.
        closed = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        enqueue(new ErrorEvent(code, message, details));
        flush();
    }

    @Override
    public void success(Object o) {
        enqueue(o);
        flush();
    }

    private void enqueue(Object event) {
        if (closed) {
            return;
        }
        pending.add(event);
    }

    private void flush() {
        if (sink == null) {
            return;
        }
        for (Object event : pending) {
            if (event instanceof EndOfStreamEvent) {
                sink.endOfStream();
            } else if (event instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) event;
                sink.error(errorEvent.code, errorEvent.message, errorEvent.details);
            } else {
                sink.success(event);
            }
        }
        pending.clear();
    }

    private static class ErrorEvent {
        String code;
        String message;
        Object details;

        ErrorEvent(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

    private static class EndOfStreamEvent {
    }
}
