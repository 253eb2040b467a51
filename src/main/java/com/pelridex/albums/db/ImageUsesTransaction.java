package com.pelridex.albums.db;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.util.AppLogger;

/**
 * Adjusts the USES field of an Items document in Firestore inside a transaction, so concurrent
 * changes are not lost.
 */
public final class ImageUsesTransaction {

    public static Context appContext;

    /**
     * Pass action type 8 to decrement; any other action type increments.
     */
    public static void updateUses(final ImageModel model, final int actionType) {


        final FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();


        final DocumentReference docRef
                = FirebaseFirestore.getInstance().collection("Items").document(model.id);

        Transaction.Function<Void> updateFunction = transaction -> applyUsesUpdate(docRef, actionType, transaction);
        firebaseFirestore.runTransaction(updateFunction).addOnSuccessListener(result -> {
            onTransactionSuccess(model, result);
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
                AppLogger.log("Transaction failure.", e);

            }
        });


    }

    /**
     * Reads then writes the same document in the transaction, which Firestore needs to detect
     * conflicting writes. An error fails the transaction, so a failed update is not reported as
     * success.
     */
    private static Void applyUsesUpdate(DocumentReference docRef, int actionType, Transaction transaction) throws FirebaseFirestoreException {
        DocumentSnapshot snapshot = transaction.get(docRef);

        // Stays 0 when actionType is 8 and USES is already 0, so the count never goes negative.
        long newUses = 0L;
        try {
            // Action type 8 lowers the use count (not below zero), any other action type raises it
            if (actionType != 8) {
                newUses = snapshot.getLong("USES") + 1L;
            } else if (snapshot.getLong("USES") > 0L) {
                newUses = snapshot.getLong("USES") - 1L;
            }

            // Fails (IllegalStateException) if the document was read as missing or the
            // transaction has already completed.
            transaction.update(docRef, "USES", newUses);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new FirebaseFirestoreException(ex.toString(), FirebaseFirestoreException.Code.ABORTED);
        }

        return null;
    }

    private static void onTransactionSuccess(ImageModel model, Void result) {
        AppLogger.log("Transaction success!", model.id);
    }


    /**
     * Returns the profiles collection of the default Firestore instance.
     */
    public static CollectionReference profilesCollection() {

        return FirebaseFirestore.getInstance().collection("profiles");
    }
}
