// Stand-in for Firebase's UserAgentPublisher: the user agent of the Firebase libraries in the app.
package com.google.firebase.platforminfo;

public interface UserAgentPublisher {
    String getUserAgent();
}
