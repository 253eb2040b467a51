// Stand-in for com.google.firebase.Timestamp (shipped with Firestore, not with firebase-common 19.3.0):
// a point in time as seconds and nanoseconds since the epoch, the type Firestore stores dates as.
package com.google.firebase;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp> {
    private final long seconds;
    private final int nanoseconds;

    public Timestamp(Date date) {
        long millis = date.getTime();
        long secs = millis / 1000;
        int nanos = (int) (millis % 1000) * 1_000_000;
        if (nanos < 0) {
            secs--;
            nanos += 1_000_000_000;
        }
        this.seconds = secs;
        this.nanoseconds = nanos;
    }

    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public Date toDate() {
        return new Date(seconds * 1000 + nanoseconds / 1_000_000);
    }

    @Override
    public int compareTo(Timestamp other) {
        return seconds != other.seconds ? Long.compare(seconds, other.seconds)
                : Integer.compare(nanoseconds, other.nanoseconds);
    }
}
