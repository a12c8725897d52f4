package com.pspdfkit.framework.jni;

/**
 * PARTIAL and PARTIAL_AND_INDEXING differ only in whether indexing is still running.
 */
public enum  DocumentLibraryIndexStatus {
    /**
    * Document index is unknown
    * */
    UNKNOWN,
    /**
    * Index task for document is waiting to be executed
    * */
    QUEUED,
    /**
    * Document has been partially indexed
    * */
    PARTIAL,
    /**
    * Document is partially indexed but is still indexing
    * */
    PARTIAL_AND_INDEXING,
    /**
    * Document indexing is complete
    * */
    FINISHED
}
