/*
 * Stand-in for Firebase messaging's FirebaseMessaging (served only as an AAR). No push service is
 * reachable here; the topics this app subscribes to are kept in memory.
 */
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** The topics subscribed to, which the real service keeps on its side; a host's runs read them here. */
    public Set<String> getTopics() {
        return new TreeSet<>(topics);
    }
}
