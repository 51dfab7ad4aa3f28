package brirozo.plugins;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

/**
 * Generated class from Pigeon that represents Flutter messages that can be called from Java.
 */
public class QrCodePigeon {

    /**
     * 将错误封装成map.
     *
     * @param exception 上抛出的exception
     * @return map 错误数据字典
     */
    private static HashMap wrapError(Exception exception) {
        // Unlike the location API's error map, code and details are always null here; only message
        // carries information.
        HashMap errorMap = new HashMap();
        errorMap.put("message", exception.toString());
        errorMap.put("code", null);
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * 二维码扫码
     */
    public static class QrCodeData {

        /**
         * Neither field is validated, so both may be null, for instance when built from a map
         * missing the keys.
         */
        private String urlPath;
        private Boolean qrCodeUrl;

        /**
         * 二维码结果
         */
        public String getUrlPath() {
            return urlPath;
        }

        public void setUrlPath(String setterArg) {
            this.urlPath = setterArg;
        }

        /**
         * 是否为二维码
         */
        public void setQrCodeUrl(Boolean setterArg) {
            this.qrCodeUrl = setterArg;
        }

        public HashMap toMap() {
            HashMap toMapResult = new HashMap();
            toMapResult.put("urlPath", urlPath);
            toMapResult.put("qrCodeUrl", qrCodeUrl);
            return toMapResult;
        }

        /**
         * Missing keys leave fields null; values of other types fail the cast, and the channel
         * handler catches that as an Exception.
         */
        static QrCodeData fromMap(HashMap map) {
            QrCodeData fromMapResult = new QrCodeData();
            Object urlPath = map.get("urlPath");
            fromMapResult.urlPath = (String) urlPath;
            Object qrCodeUrl = map.get("qrCodeUrl");
            fromMapResult.qrCodeUrl = (Boolean) qrCodeUrl;
            return fromMapResult;
        }
    }

    /**
     * Generated interface from Pigeon that represents a handler of messages from Flutter.
     */
    public interface QrCodeApi {

        /**
         * 扫描二维码图片，二维码扫码
         */
        QrCodeData findQrCode(@NonNull QrCodeData input, BasicMessageChannel.Reply<Object> reply);

        /**
         * 查询本地uri跳转是否合法
         */
        QrCodeData todoQrParams(@NonNull QrCodeData input);

        /**
         * Sets up an instance of `QrCodeApi` to handle messages through the `binaryMessenger`.
         */
        static void setUp(BinaryMessenger binaryMessenger, QrCodeApi api) {
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.QrCodeApi.findQrCode", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        try {
                            HashMap input = (HashMap) message;
                            // the reply is sent asynchronously by the handler
                            api.findQrCode(QrCodeData.fromMap(input), reply);
                        } catch (Exception exception) {
                            HashMap<String, Object> wrapped = new HashMap<String, Object>();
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
                                binaryMessenger, "dev.flutter.pigeon.QrCodeApi.todoQRParams", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        HashMap<String, Object> wrapped = new HashMap<String, Object>();
                        try {
                            HashMap input = (HashMap) message;
                            QrCodeData output = api.todoQrParams(QrCodeData.fromMap(input));
                            wrapped.put("result", output.toMap());
                        } catch (Exception exception) {
                            wrapped.put("error", wrapError(exception));
                        }
                        // One reply per message, whether the call succeeded or threw.
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
    }
}
