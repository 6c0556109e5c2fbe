package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Firebase Cloud Messaging (not served here): records the topics subscribed to. */
public class FirebaseMessaging {

    public static final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        // Unlike Firebase, no shared instance.
        return new FirebaseMessaging();
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
