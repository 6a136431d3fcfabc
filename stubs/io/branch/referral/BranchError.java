/*
 * Stand-in for the Branch SDK's BranchError: a failed session's code and message.
 */
package io.branch.referral;

public class BranchError {
    private final String message;
    private final int errorCode;

    BranchError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
