// Stand-in for Firebase's FirebaseInstanceId: no Firebase server gives tokens here, so the token is
// a random UUID made once per install and kept in the file firebase_iid_token in the app's
// no-backup files directory. getInstance() takes no Context, so the application is found through
// android.app.ActivityThread.currentApplication() (by reflection); where none can be had, the token
// is one UUID kept for the life of the process.
package com.google.firebase.iid;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final String TOKEN_FILE = "firebase_iid_token";
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mProcessToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        Context app = currentApplication();
        if (app != null) {
            File file = new File(app.getNoBackupFilesDir(), TOKEN_FILE);
            try {
                if (file.exists()) {
                    return read(file);
                }
                String token = UUID.randomUUID().toString();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(token.getBytes(StandardCharsets.UTF_8));
                }
                return token;
            } catch (IOException e) {
                Log.w(TAG, "Token file unusable, using a process token", e);
            }
        }
        if (mProcessToken == null) {
            mProcessToken = UUID.randomUUID().toString();
        }
        return mProcessToken;
    }

    private static String read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < bytes.length) {
                int r = in.read(bytes, n, bytes.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new String(bytes, 0, n, StandardCharsets.UTF_8);
        }
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
