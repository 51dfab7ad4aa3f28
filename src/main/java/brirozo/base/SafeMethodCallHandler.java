/*
 * Guards method channel calls: onMethodCall checks its inputs, wraps the reply in a SafeResult
 * that forwards only the first reply, and turns throws from onSafeMethodCall into replies.
 */
package brirozo.base;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public abstract class SafeMethodCallHandler implements MethodChannel.MethodCallHandler {

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // With no result object there is nothing to reply to, so the call is dropped.
        if (result == null) {
            return;
        }
        if (call == null) {
            result.notImplemented();
            return;
        }
        // Only throws raised while onSafeMethodCall runs are caught here. Code that replies later
        // from a callback still goes through safeResult, which ignores any reply after the first.
        SafeResult safeResult = new SafeResult(result);
        try {
            onSafeMethodCall(call, safeResult);
        } catch (NoClassDefFoundError classDefFoundError) {
            // 缺少所需类时返回空结果
            safeResult.success(null);
        }  catch (Throwable throwable) {
            throwable.printStackTrace();
            // If the subclass already replied before throwing, SafeResult drops this error reply.
            safeResult.error("-1",throwable.getMessage(),null);
        }
    }

    protected abstract void onSafeMethodCall(MethodCall call, SafeResult result) throws Exception;

    /**
     * 写一个Result包裹，用来防止用户重复调用Result.success
     */
    public static class SafeResult implements MethodChannel.Result {
        /**
         * Set by the first of success, error or notImplemented. Once it is true, all three return
         * without reaching the delegate.
         */
        private boolean handled = false;
        public final MethodChannel.Result delegate;

        public SafeResult(MethodChannel.Result result) {
            this.delegate = result;
        }

        @Override
        public void success(Object result) {
            if (handled) {
                return;
            }
            handled = true;
            delegate.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (handled) {
                return;
            }
            handled = true;
            delegate.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            if (handled) {
                return;
            }
            handled = true;
            delegate.notImplemented();
        }
    }
}
