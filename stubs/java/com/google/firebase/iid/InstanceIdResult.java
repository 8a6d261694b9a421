/*
 * Stand-in for Firebase Instance ID's result, which no registry serves: it carries the push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
