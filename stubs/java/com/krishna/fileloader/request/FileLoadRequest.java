/* Stand-in for File-Loader's request (com.krishna.fileloader), which no registry serves. */
package com.krishna.fileloader.request;

import java.io.File;

/**
 * Keeps the URI and directory only so that toString can show them.
 */
public class FileLoadRequest {
    private final String uri;
    private final File directory;

    public FileLoadRequest(String uri, File directory) {
        this.uri = uri;
        this.directory = directory;
    }

    @Override
    public String toString() {
        return "FileLoadRequest{uri=" + uri + ", directory=" + directory + "}";
    }
}
