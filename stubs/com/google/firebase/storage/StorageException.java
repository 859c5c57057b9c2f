// Stand-in for Firebase Storage (the bucket is a folder on this machine): a failed storage operation; its
// cause is the underlying error.
package com.google.firebase.storage;

public class StorageException extends Exception {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_RETRY_LIMIT_EXCEEDED = -13030;
    private final int errorCode;

    StorageException(int errorCode, Throwable cause) {
        super("storage error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
