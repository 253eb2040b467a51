/*
 * Receives the local broadcasts that StickersFragment.onStart registers and forwards them to the
 * fragment. ACTION_STICKERS_READY calls reload, which appends to the current list.
 * ACTION_ITEMS_UPDATED and ACTION_NEW_STICKERS_ADDED call refreshList, which clears the list and
 * reloads it.
 */
package com.pelridex.albums.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StickerBroadcastReceiver extends BroadcastReceiver {
    final StickersFragment fragment;

    StickerBroadcastReceiver(StickersFragment stickersFragment) {
        fragment = stickersFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An exception from reload is logged here, so it does not escape onReceive.
        if (intent.getAction().equals("ACTION_STICKERS_READY")) {
            try {
                fragment.reload();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        if (intent.getAction().equals("ACTION_ITEMS_UPDATED")) {
            fragment.refreshList();
            return;
        }

        if (intent.getAction().equals("ACTION_NEW_STICKERS_ADDED")) {
            fragment.refreshList();
            return;
        }

        // ACTION_UPDATE_ITEM, and any action not matched above, leaves the fragment as it is.
        if (intent.getAction().equals("ACTION_UPDATE_ITEM")) {
            return;
        }
    }
}
