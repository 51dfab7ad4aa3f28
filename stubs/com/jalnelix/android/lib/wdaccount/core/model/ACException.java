// Stand-in for the account SDK's error type: a code, a sub-code and a readable description.
package com.jalnelix.android.lib.wdaccount.core.model;

public class ACException extends Exception {
    private final int code;
    private final int subCode;
    private final String description;

    public ACException(int code, String description) {
        this(code, 0, description);
    }

    public ACException(int code, int subCode, String description) {
        super(description);
        this.code = code;
        this.subCode = subCode;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public int getSubCode() {
        return subCode;
    }

    public String getDescription() {
        return description;
    }
}
