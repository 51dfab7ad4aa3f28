/*
 * Carries one replay's status code and two URLs as plain mutable fields with no validation;
 * replayStatus reads 0 and both URLs read null until their setters run.
 */
package com.jalnelix.flutter.buyer_assemble.view.model;

import java.io.Serializable;

public class LiveReplay implements Serializable {

    private int replayStatus;
    private String replayUrl;
    private String cutUrl;

    public int getReplayStatus() {
        return replayStatus;
    }

    public void setReplayStatus(int replayStatus) {
        this.replayStatus = replayStatus;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public void setReplayUrl(String replayUrl) {
        this.replayUrl = replayUrl;
    }

    public String getCutUrl() {
        return cutUrl;
    }

    public void setCutUrl(String cutUrl) {
        this.cutUrl = cutUrl;
    }
}
