/*
 * Records one app rating per device as counts in the Firebase Realtime Database.
 * incrementImpression first reads the totals node once; if it is missing it writes an empty
 * ImpressionTotalModel and calls itself again, otherwise it runs a transaction. The transaction
 * subtracts the rating stored locally under app_rating_13 and adds the new one, so each device
 * counts once. After a successful commit the new rating is saved in AppPrefs, which later calls
 * read to know which count to subtract.
 */
package com.pelridex.albums.db;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.pelridex.albums.data.ImpressionTotalModel;
import com.pelridex.albums.util.AppPrefs;

/**
 * Keeps running totals of three rating values under all_impressions/com_pelridex_albums/v13 in the
 * Firebase Realtime Database.
 */
public final class ImpressionCounter {


    /**
     * Set from outside; no method here reads it.
     */
    public static Context appContext;


    /**
     * Accepts any int, but only 1, 2 and 3 add to a count; any other value still withdraws the
     * earlier rating and is saved as the new one, so a later call withdraws nothing.
     */
    public static void incrementImpression(final int rating) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference databaseReference = firebaseDatabase
                .getReference().child("all_impressions")
                .child("com.pelridex.albums".replace(".", "_"))
                .child("v13");
        // Reads the node once rather than subscribing, so later changes do not call this listener
        // again.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot snapshot) {
                // No stored totals yet: write an empty model and try again
                if (!snapshot.exists()) {
                    databaseReference.setValue(new ImpressionTotalModel());
                    // Starts over with a fresh read after seeding the node, so the transaction
                    // below always begins from existing totals.
                    ImpressionCounter.incrementImpression(rating);
                    return;
                }
                databaseReference.runTransaction(
                        new Transaction.Handler() {
                            @Override
                            public final Transaction.Result doTransaction(MutableData data) {
                                // A null model means the data held no totals yet; the data is then
                                // committed unchanged.
                                ImpressionTotalModel model = data.getValue(ImpressionTotalModel.class);
                                if (model == null) {
                                    return Transaction.success(data);
                                }
                                // Withdraw the rating given earlier before counting the new one
                                int lastValue = AppPrefs.getInt("app_rating_13", 0);
                                // Each count is floored at zero. For example, with a saved rating
                                // of 2 and a new rating of 3, impression2 goes from 4 to 3 and
                                // impression3 from 7 to 8.
                                if (lastValue == 1) {
                                    if (model.impression1 > 0) {
                                        model.impression1--;
                                    }
                                } else if (lastValue == 2) {
                                    if (model.impression2 > 0) {
                                        model.impression2--;
                                    }
                                } else if (lastValue == 3) {
                                    if (model.impression3 > 0) {
                                        model.impression3--;
                                    }
                                }

                                // case 3 has no break, which does not matter because it is the
                                // last case; other ratings change no count.
                                switch (rating) {
                                    case 1:
                                        model.impression1++;
                                        break;
                                    case 2:
                                        model.impression2++;
                                        break;
                                    case 3:
                                        model.impression3++;
                                }
                                data.setValue(model);
                                return Transaction.success(data);
                            }

                            @Override
                            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                                // Saved once committed, so a rerun of the transaction still
                                // withdraws the earlier rating.
                                if (committed) {
                                    // Saved only on commit; if the transaction is aborted or
                                    // fails, the earlier rating stays stored and is withdrawn next
                                    // time.
                                    AppPrefs.putInt("app_rating_13", rating);
                                }
                            }
                        });
            }

            // A cancelled read leaves the totals and the saved rating as they were.
            @Override
            public void onCancelled(DatabaseError error) {
            }

        });


    }


}
