/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging): the
 * push service cannot be reached from here and its client needs the maker's project credentials.
 * It only remembers the topics the app subscribed to, in the order of the calls; no message ever
 * arrives.
 */
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final List<String> subscriptions = new ArrayList<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        subscriptions.add(topic);
    }

    /** The topic of each subscription so far in this process. */
    public synchronized List<String> getSubscriptions() {
        return new ArrayList<>(subscriptions);
    }
}
