// Stand-in for Firebase's FirebaseInstanceId: hands out a token made on the device (a random UUID kept for the process).
package com.google.firebase.iid;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A task that has already succeeded; each listener added to it is called at once. */
    public Task<InstanceIdResult> getInstanceId() {
        final InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return TOKEN;
            }
        };
        return new Task<InstanceIdResult>() {
            @Override
            public Task<InstanceIdResult> addOnCompleteListener(OnCompleteListener<InstanceIdResult> listener) {
                listener.onComplete(this);
                return this;
            }

            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public InstanceIdResult getResult() {
                return result;
            }
        };
    }
}
