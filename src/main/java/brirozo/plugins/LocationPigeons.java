/*
 * Defines the Flutter-facing location API: three message channels for checking permission,
 * requesting permission and fetching a position, plus a LocationInfo value type and a codec that
 * carries it. setUp binds each channel to a LocationApi implementation. Each incoming message is
 * answered with a map holding either result or error. The answer goes out whenever the
 * implementation calls its ResultCallback, which may be after the handler has returned.
 * LocationInfo travels as a field map tagged with type byte 128.
 */
package brirozo.plugins;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
public class LocationPigeons {
  /**
   * Builds the entry placed under error in a reply: message is the exception's toString, code is
   * its simple class name, and details joins the cause with the full stack trace text.
   */
  private static Map<String, Object> wrapError(Throwable exception) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    return errorMap;
  }

  /** Generated class from Pigeon that represents data sent in messages. */
  public static class LocationInfo {
    
    /**
     * Both coordinates are required; the setters reject null, so every LocationInfo holds two
     * non-null values.
     */
    private Double longitude;
    public void setLongitude(Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"longitude\" is null.");
      }
      this.longitude = setterArg;
    }
    
    private Double latitude;
    public void setLatitude(Double setterArg) {
      if (setterArg == null) {
        throw new IllegalStateException("Nonnull field \"latitude\" is null.");
      }
      this.latitude = setterArg;
    }
    /**
     * Private, so instances come only from the builder or fromMap, both of which go through the
     * null-checking setters.
     */
    private LocationInfo() {}
    public static final class LocationInfoBuilder {
      private Double longitude;
      @NonNull
      public LocationInfoBuilder setLongitude(@NonNull Double setterArg) {
        this.longitude = setterArg;
        return this;
      }
      private Double latitude;
      @NonNull
      public LocationInfoBuilder setLatitude(@NonNull Double setterArg) {
        this.latitude = setterArg;
        return this;
      }
      @NonNull
      public LocationInfo build() {
        LocationInfo pigeonReturn = new LocationInfo();
        pigeonReturn.setLongitude(longitude);
        pigeonReturn.setLatitude(latitude);
        return pigeonReturn;
      }
    }
    @NonNull
    Map<String, Object> toMap() {
        Map<String, Object> toMapResult = new HashMap<>();
        toMapResult.put("longitude", longitude);
        toMapResult.put("latitude", latitude);
        return toMapResult;
    }
    @NonNull
    static LocationInfo fromMap(@NonNull Map<String, Object> map) {
        LocationInfo fromMapResult = new LocationInfo();
        Object longitude = map.get("longitude");
        fromMapResult.setLongitude((Double)longitude);
        Object latitude = map.get("latitude");
        fromMapResult.setLatitude((Double)latitude);
        return fromMapResult;
    }
  }

  /**
   * Extends the standard codec with one custom type; every other value falls through to the
   * standard encoding.
   */
  private static class LocationMessageCodec extends StandardMessageCodec {
    public static final LocationMessageCodec INSTANCE = new LocationMessageCodec();
    private LocationMessageCodec() {}
    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        // 128 lies above the type bytes StandardMessageCodec uses for its built-in values; the
        // payload that follows is the field map written by writeValue.
        case (byte)128:         
          return LocationInfo.fromMap((Map<String, Object>) readValue(buffer));
        
        default:        
          return super.readValueOfType(type, buffer);
        
      }
    }
    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value)     {
      if (value instanceof LocationInfo) {
        // Writes the tag byte first and then the field map, the order readValueOfType reads them
        // back in.
        stream.write(128);
        writeValue(stream, ((LocationInfo) value).toMap());
      } else 
{
        super.writeValue(stream, value);
      }
    }
  }

  /** Callback that receives the result of an API method. */
  public interface ResultCallback<T>{
    /** Success callback. */
    void onResult(@Nullable T result);
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
  public interface LocationApi {
    /** The codec used by LocationApi. */
    static @NonNull MessageCodec<Object> getCodec() {
      return LocationMessageCodec.INSTANCE;
    }

    void checkLocationPermission(@NonNull ResultCallback<Integer> callback);
    void requestLocationPermission(@NonNull ResultCallback<Boolean> callback);
    void getLocationInfo(@NonNull ResultCallback<LocationInfo> result);
    /** Sets up an instance of `LocationApi` to handle messages through the `binaryMessenger`. */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable LocationApi api) {
      {
        // One channel per method, all using the same codec, so a LocationInfo result is encoded
        // with tag 128.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.LocationApi.checkLocationPermission", getCodec());
        if (api != null) {
          // The message body is ignored because none of these methods takes arguments; the reply
          // map is filled with result when the implementation calls back.
          channel.setMessageHandler((message, reply) -> {
            Map<String, Object> wrapped = new HashMap<>();
            try {
              api.checkLocationPermission(new ResultCallback<Integer>(){
                public void onResult(@Nullable Integer result) {
                  wrapped.put("result", result);
                  reply.reply(wrapped);
                }
              });
            }
            catch (Error | RuntimeException exception) {
              wrapped.put("error", wrapError(exception));
              reply.reply(wrapped);
            }
          });
        } else {
          // A null api clears the handler, unregistering this method on the messenger.
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.LocationApi.requestLocationPermission", getCodec());
        if (api != null) {
          channel.setMessageHandler((message, reply) -> {
            Map<String, Object> wrapped = new HashMap<>();
            try {
              api.requestLocationPermission(new ResultCallback<Boolean>(){
                public void onResult(@Nullable Boolean result) {
                  wrapped.put("result", result);
                  reply.reply(wrapped);
                }
              });
            }
            catch (Error | RuntimeException exception) {
              wrapped.put("error", wrapError(exception));
              reply.reply(wrapped);
            }
          });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger, "dev.flutter.pigeon.LocationApi.getLocationInfo", getCodec());
        if (api != null) {
          channel.setMessageHandler((message, reply) -> {
            Map<String, Object> wrapped = new HashMap<>();
            try {
              api.getLocationInfo(new ResultCallback<LocationInfo>(){
                public void onResult(@Nullable LocationInfo result) {
                  // A null result is passed through, so the Dart side receives null under result.
                  wrapped.put("result", result);
                  reply.reply(wrapped);
                }
              });
            }
            catch (Error | RuntimeException exception) {
              wrapped.put("error", wrapError(exception));
              reply.reply(wrapped);
            }
          });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }
}
