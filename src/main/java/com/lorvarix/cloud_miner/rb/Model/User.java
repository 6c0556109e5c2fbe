/*
 * Plain fields filled by name when a users/{uid} snapshot is mapped to this class. All four are
 * strings, hashPower included.
 */
package com.lorvarix.cloud_miner.rb.Model;

/** A node of users/{uid}. */
public class User {

    String uid, username, deviceId, hashPower;

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHashPower() {
        return hashPower;
    }
}
