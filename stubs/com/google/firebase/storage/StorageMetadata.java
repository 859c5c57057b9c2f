// Stand-in for Firebase Storage (the bucket is a folder on this machine): an object's content type and custom metadata.
package com.google.firebase.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No public getters here, unlike Firebase's StorageMetadata, which has getContentType; fields are
 * read only in-package.
 */
public class StorageMetadata {
    final String contentType;
    final Map<String, String> customMetadata;

    StorageMetadata(String contentType, Map<String, String> customMetadata) {
        this.contentType = contentType;
        this.customMetadata = customMetadata;
    }

    public static class Builder {
        private String contentType;
        private final Map<String, String> customMetadata = new LinkedHashMap<>();

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, customMetadata);
        }
    }
}
