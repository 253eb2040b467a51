// Stand-in for Remote Config's info (see FirebaseRemoteConfig.getInfo): the settings in force.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
