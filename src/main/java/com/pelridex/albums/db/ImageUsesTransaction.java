package com.pelridex.albums.db;

import android.content.Context;

import com.google.b.a.k;
import com.google.firebase.firestore.aj;
import com.google.firebase.firestore.b.ag;
import com.google.firebase.firestore.d.a.j;
import com.google.firebase.firestore.g.y;
import com.google.firebase.firestore.h;
import com.google.firebase.firestore.m;
import com.google.firebase.firestore.q;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.util.AppLogger;

import java.util.List;

/**
 * Adjusts the USES field of an Items document in Firestore inside a transaction, so concurrent
 * changes are not lost.
 */
public final class ImageUsesTransaction {

    public static Context appContext;

    /**
     * Pass tag 8 to decrement; any other tag increments.
     */
    public static void updateUses(final ImageModel model, final int tag) {


        final m firebaseFirestore = m.a();


        final com.google.firebase.firestore.d_2 docRef
                = m.a().a("Items").a(model.id);

        aj.a_2 updateFunction = transaction -> applyUsesUpdate(docRef, tag, transaction);
        k.a(updateFunction, "Provided transaction update function must not be null.");
        firebaseFirestore.a(updateFunction, ag.a()).a((com.google.android.gms.f.g<Void>) result -> {
            onTransactionSuccess(model, result);
        }).a(new com.google.android.gms.f.f() {
            @Override
            public final void a(Exception e1) {
                AppLogger.log("Transaction failure.", e1);

            }
        });


    }

    /**
     * Reads then writes the same document in the transaction, which Firestore needs to detect
     * conflicting writes. Errors are only printed, and null is returned, so a failed update can
     * still report success.
     */
    private static Void applyUsesUpdate(com.google.firebase.firestore.d_2 docRef, int tag, aj transaction) throws q {
        h snapshot = transaction.a(docRef);

        // Stays 0 when tag is 8 and USES is already 0, so the count never goes negative.
        long newUses = 0L;
        try {
            // Tag 8 lowers the use count (not below zero), any other tag raises it
            if (tag != 8) {
                newUses = snapshot.a("USES") + 1L;
            } else if (snapshot.a("USES") > 0L) {
                newUses = snapshot.a("USES") - 1L;
            }

            Long boxedUses = newUses;
            Object[] moreFieldsAndValues = new Object[0];
            com.google.firebase.firestore.b.aj.d_2 updateData = transaction.b.d.a(y.a("USES", boxedUses, moreFieldsAndValues));
            transaction.b.a(docRef);
            ag coreTransaction = transaction.a;
            com.google.firebase.firestore.d.e key = docRef.a;
            com.google.firebase.firestore.d.m readVersion = coreTransaction.b.get(key);
            // A read version equal to that marker means the document was read as missing, so it
            // cannot be updated.
            if (readVersion != null && readVersion.equals(com.google.firebase.firestore.d.m.a)) {
                throw new IllegalStateException("Can't update a document that doesn't exist.");
            }
            List<com.google.firebase.firestore.d.a.e> mutations = updateData.a(key, readVersion != null ? j.a(readVersion) : j.a(true));
            if (coreTransaction.d) {
                throw new IllegalStateException("Transaction has already completed.");
            }
            coreTransaction.c.addAll(mutations);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private static void onTransactionSuccess(ImageModel model, Void result) {
        AppLogger.log("Transaction success!", model.id);
    }


    /**
     * Returns the profiles collection of the default Firestore instance.
     */
    public static com.google.firebase.firestore.a_2 profilesCollection() {

        return m.a().a("profiles");
    }
}
