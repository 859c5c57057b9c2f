// Stand-in for Firebase Storage (the bucket is a folder on this machine): a listener of an upload's progress.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
