/*
 * Three impression counters, each paired with a map of keys to Boolean, held as public fields for
 * the Firebase Realtime Database mapper, which ignores unknown properties.
 */
package com.pelridex.albums.data;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class ImpressionTotalModel {
    public int impression1 = 0;
    public int impression2 = 0;
    public int impression3 = 0;

    public Map<String, Boolean> impressios1 = new HashMap<>();
    public Map<String, Boolean> impressios2 = new HashMap<>();
    public Map<String, Boolean> impressios3 = new HashMap<>();

}
