/* Stand-in for the Umeng push SDK: the callback that receives the device token. */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
