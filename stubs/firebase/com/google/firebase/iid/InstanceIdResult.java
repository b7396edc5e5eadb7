// Stand-in for the push service's instance-id result: the token of this phone.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
