// Stand-in for Firebase Storage's StorageReference (see FirebaseStorage): the path of one object in
// the local bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** Copies the file or content Uri into the bucket, replacing an object of the same path. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(Tasks.call(() -> {
            File target = new File(FirebaseStorage.bucket(), path);
            target.getParentFile().mkdirs();
            try (InputStream in = FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                if (in == null) throw new FileNotFoundException("Can't read " + uri);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return new UploadTask.TaskSnapshot();
        }));
    }

    /** The file:// Uri of the stored object; fails when nothing was uploaded to this path. */
    public Task<Uri> getDownloadUrl() {
        return Tasks.call(() -> {
            File file = new File(FirebaseStorage.bucket(), path);
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location: " + path);
            return Uri.fromFile(file);
        });
    }
}
