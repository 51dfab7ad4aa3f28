/*
 * Wraps a Flutter EventSink so that events sent before the real sink is known are kept, not lost.
 * success, error and endOfStream each add an event to one ordered buffer and then try to flush it.
 * Once setSink supplies a sink, the buffer is replayed in arrival order and later events pass
 * straight through.
 */
package com.qualator.vd_creation_effect;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

/**
 * Simple {@link EventChannel.EventSink} that buffers events prior to {@link #setSink(EventChannel.EventSink)}
 * being called, passing on all events from that point over directly.
 *
 */
public final class BufferedEventSink implements EventChannel.EventSink {
  /**
   * Flushes at once, so events queued earlier are delivered in order now. Passing null makes later
   * events queue again.
   */
  public void setSink(EventChannel.EventSink sink) {
    this.sink = sink;
    flush();
  }

  @Override
  public void endOfStream() {
    // The end marker is queued before closed is set, so the marker itself still reaches the sink.
    // After that, every event is dropped.
    enqueue(new EndOfStreamEvent());
    flush();
    closed = true;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    enqueue(new ErrorEvent(errorCode, errorMessage, errorDetails));
    flush();
  }

  @Override
  public void success(Object event) {
    enqueue(event);
    flush();
  }

  private void enqueue(Object event) {
    // Once the stream has ended, any event is discarded silently, including a second endOfStream.
    if (closed) {
      return;
    }
    buffer.add(event);
  }

  private void flush() {
    // With no sink the buffer is kept as it is. For example, success(a) and then error(...) called
    // before setSink are both delivered, a first, when setSink runs.
    if (sink == null) {
      return;
    }
    for (Object event : buffer) {
      if (event instanceof EndOfStreamEvent) {
        sink.endOfStream();
      } else if (event instanceof ErrorEvent) {
        ErrorEvent errorEvent = (ErrorEvent) event;
        sink.error(errorEvent.errorCode, errorEvent.errorMessage, errorEvent.errorDetails);
      } else {
        sink.success(event);
      }
    }
    // The buffer is cleared only after every queued event has been forwarded, so it is empty again
    // after each flush that has a sink.
    buffer.clear();
  }

  private EventChannel.EventSink sink;
  private ArrayList<Object> buffer = new ArrayList<>();
  private boolean closed = false;

  /**
   * A private marker type, so no payload passed to success can be mistaken for end-of-stream.
   */
  private static class EndOfStreamEvent {}

  /**
   * Holds the three error arguments until flush passes them to the real sink.
   */
  private static class ErrorEvent {
    String errorCode;
    String errorMessage;
    Object errorDetails;

    ErrorEvent(String errorCode, String errorMessage, Object errorDetails) {
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.errorDetails = errorDetails;
    }
  }
}
