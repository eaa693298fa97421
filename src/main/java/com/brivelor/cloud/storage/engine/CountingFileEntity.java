package com.brivelor.cloud.storage.engine;

import com.brivelor.cloud.async.task.KiiTask;

import org.apache.http.entity.FileEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file request body that reports the bytes written so far to a task (upload progress, status 2).
 */
public class CountingFileEntity extends FileEntity {

    private final KiiTask task;

    public CountingFileEntity(File file, String contentType, KiiTask task) {
        super(file);
        setContentType(contentType);
        this.task = task;
    }

    /**
     * Opens a new stream on every call, so the entity can be written more than once; each write
     * reports progress from zero again.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Progress is reported with status 2, and the total is the file length at the time of
            // writing.
            KiiCloudEngine.copy(in, out, task, 2, file.length());
            out.flush();
        }
    }
}
