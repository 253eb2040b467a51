package com.pelridex.albums.db;

import android.content.Context;

import com.google.firebase.a.d.w;
import com.google.firebase.a.f.o;
import com.google.firebase.a.f_2;
import com.google.firebase.a.m;
import com.google.firebase.a.n;
import com.pelridex.albums.data.ImpressionTotalModel;
import com.pelridex.albums.util.AppPrefs;

/**
 * Keeps running totals of three rating values under all_impressions/com_pelridex_albums/v13 in the
 * Firebase Realtime Database.
 */
public final class ImpressionCounter {


    public static Context appContext;


    /**
     * Only ratings 1 to 3 are counted; other values still withdraw the earlier rating and are
     * saved as the last rating.
     */
    public static void incrementImpression(final int rating) {
        f_2 firebaseDatabase = f_2.a();
        firebaseDatabase.c();
        final com.google.firebase.a.d_2 databaseReference = new com.google.firebase.a.d_2(
                firebaseDatabase.a,
                com.google.firebase.a.d.i.a()).a("all_impressions")
                .a("com.pelridex.albums".replace(".", "_"))
                .a("v13");
        databaseReference.a(new n() {
            @Override
            public final void a(com.google.firebase.a.a_2 snapshot) {
                // No stored totals yet: write an empty model and try again
                if (snapshot.a.b.t_()) {
                    databaseReference.a(new ImpressionTotalModel());
                    ImpressionCounter.incrementImpression(rating);
                    return;
                }
                // Runs inside a transaction so that concurrent raters do not overwrite each
                // other's counts.
                databaseReference.a(
                        new m.a_2() {
                            @Override
                            public final m.b_2 a(com.google.firebase.a.i data) {
                                ImpressionTotalModel model = com.google.firebase.a.d.c.a.a_2.a(data.a().a(), ImpressionTotalModel.class);
                                // No parseable model: the data is returned unchanged and nothing
                                // is counted.
                                if (model == null) {
                                    return m.a(data);
                                }
                                // Withdraw the rating given earlier before counting the new one
                                int lastValue = AppPrefs.getInt2("app_rating_13", 0);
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

                                // Saved before the commit, so if the transaction runs again, it
                                // withdraws this new rating instead of the earlier one.
                                AppPrefs.putInt("app_rating_13", rating);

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
                                w.a(data.b, model);
                                Object obj = com.google.firebase.a.d.c.a.a_2.a(model);
                                com.google.firebase.a.d.c.m.a(obj);
                                data.a.a(data.b, o.a(obj, com.google.firebase.a.f.g.h()));
                                return m.a(data);
                            }
                        });
            }

        });


    }


}
