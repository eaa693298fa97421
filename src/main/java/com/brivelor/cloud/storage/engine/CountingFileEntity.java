package com.brivelor.cloud.storage.engine;

import com.brivelor.cloud.async.task.KiiTask;
import com.brivelor.cloud.storage.callback.KiiFileProgress;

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

    @Override
    public void writeTo(OutputStream out) throws IOException {
        long total = file.length();
        long written = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                written += n;
                if (task != null) {
                    task.updateProgress(new KiiFileProgress(2, written, total));
                }
            }
            out.flush();
        }
    }
}
