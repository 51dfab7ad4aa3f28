// Stands in for the company emoticon manager's EmojiDownLoadListener.
package com.jalnelix.lib.emojimanager.util;

public interface EmojiDownLoadListener {
    void onSuccess(String path);

    void onFail();
}
