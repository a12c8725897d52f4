package com.pspdfkit.framework.jni;

// This enum holds cache error codes.
public enum CacheErrorCodes {
    // No error.
    CACHE_ERROR_CODE_NONE,
    // Database failure.
    CACHE_ERROR_CODE_DATABASE_FAILURE,
    // Empty cache key, operation fails.
    CACHE_ERROR_CODE_EMPTY_KEY,
    // Could not find file associated with the key.
    CACHE_ERROR_CODE_FILE_NOT_FOUND,
    // Failed to write file to disk.
    CACHE_ERROR_CODE_FAILURE_PUT_FILE,
    // Failed to remove file from disk.
    CACHE_ERROR_CODE_FAILURE_DELETE_FILE,
    // Failed to read file from disk.
    CACHE_ERROR_CODE_FAILURE_GET_FILE,
    // Failed to clear the cache.
    CACHE_ERROR_CODE_FAILURE_CLEAR,
    // Failed to set the cache size.
    CACHE_ERROR_CODE_FAILURE_SET_CACHE_SIZE;

}
