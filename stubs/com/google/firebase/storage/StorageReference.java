/*
 * Stand-in for Firebase Storage's StorageReference (see FirebaseStorage.java in this folder): one
 * object's path in a bucket.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** Stores the bytes of the local file that the file: Uri names. */
    public UploadTask putFile(Uri uri) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(uri.getPath())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
        storage.put(path, bytes.toByteArray());
        Uri location = Uri.parse(storage.getUrl()).buildUpon().appendEncodedPath(path).build();
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(location)));
    }

    /** Fails when the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = storage.get(path);
        if (bytes == null) {
            return Tasks.forException(new FileNotFoundException("no object at " + path));
        }
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException(path + " holds " + bytes.length
                    + " bytes, more than the " + maxDownloadSizeBytes + " allowed"));
        }
        return Tasks.forResult(bytes.clone());
    }

    /** Fails when there is no object to delete. */
    public Task<Void> delete() {
        if (!storage.remove(path)) {
            return Tasks.forException(new FileNotFoundException("no object at " + path));
        }
        return Tasks.forResult(null);
    }
}
