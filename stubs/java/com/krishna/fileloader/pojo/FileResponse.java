/* Stand-in for File-Loader's response (com.krishna.fileloader), which no registry serves. */
package com.krishna.fileloader.pojo;

public class FileResponse<T> {
    private final T body;

    public FileResponse(T body) {
        this.body = body;
    }

    public T getBody() {
        return body;
    }
}
