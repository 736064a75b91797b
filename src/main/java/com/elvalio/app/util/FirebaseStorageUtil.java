/*
 * Wraps Firebase Cloud Storage in three static operations: upload a local file, download a file's
 * bytes, and delete a file, each addressed by a bucket URL plus an object path. Every method
 * resolves a StorageReference the same way, starts the asynchronous task and returns at once.
 * Success and failure are reported only through DebugLog, from listeners that run after the method
 * has returned. No state is shared between calls apart from the public static defaults, and no
 * method here reads them.
 */
package com.elvalio.app.util;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.elvalio.kit.development.DebugLog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

/**
 * Util class offers the base operations for storing to the firebase console
 */
public class FirebaseStorageUtil {
    /**
     * Default object path segment; each method takes a parameter with the same name, which shadows
     * this field, so callers must pass the path explicitly.
     */
    public static String path = "android";
    /**
     * Bucket and console address kept as public defaults for callers.
     */
    public static String debugLogBucket = "gs://debug_logs/";
    public static String rootUrl = "https://console.firebase.google.com/u/0/project/PROJECT_ID/storage/debug_logs/files/android/";
    /**
     * getInstance(bucket) selects the storage instance for that bucket URL, and getReference(path)
     * resolves the object within it. putFile starts the transfer in the background, so the method
     * returns before any bytes are sent and the caller never learns the outcome.
     */
    public static void upload(File file, String bucket, String path){
        FirebaseStorage storage = FirebaseStorage.getInstance(bucket);
        StorageReference storageRef = storage.getReference(path);
        Uri fileUri = Uri.fromFile(file);
        UploadTask uploadTask = storageRef.putFile(fileUri);

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle unsuccessful uploads
                DebugLog.i("Firebase", "file upload FAILED at path:" + bucket + path);

            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // taskSnapshot.getMetadata() contains file metadata such as size, content-type, and download URL.
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                DebugLog.i("Firebase", "file uploaded to path:" + bucket + path);
            }
        });
    }

    public static Byte[] download(final String bucket, final String path){
        // 1024 * 1024 = 1,048,576 bytes is the largest object getBytes will accept here; a bigger
        // file ends in the failure listener.
        final long ONE_MEGABYTE = 1024 * 1024;
        FirebaseStorage storage = FirebaseStorage.getInstance(bucket);
        StorageReference pathReference = storage.getReference(path);
        pathReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The payload is decoded with the platform default charset and logged as text.
                DebugLog.i("Firebase", new String(bytes));

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle any errors
                DebugLog.i("Firebase", "Download Failed at path:" + bucket + path);
            }
        });
        return null;
    }

    public static void delete(final String bucket, final String path){
        FirebaseStorage storage = FirebaseStorage.getInstance(bucket);
        StorageReference fileToDelete = storage.getReference(path);
        // Deletion is asynchronous too; its outcome is only logged, with the bucket and path
        // joined directly.
        fileToDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                DebugLog.i("Firebase", "Successfully Deleted File at path:" + bucket + path);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                DebugLog.i("Firebase", "Deletion failed at path: " + bucket + path);
            }
        });
    }
}
