package com.pelridex.albums.wa;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelridex.albums.R;

/**
 * Asks WhatsApp to add a sticker pack (request code 200) and shows why it was not added.
 */
public abstract class AddStickerPackActivity extends BaseActivity {

    /**
     * Only results carrying this request code are handled in onActivityResult.
     */
    private static final int ADD_PACK = 200;

    protected void addStickerPackToWhatsApp(String identifier, String stickerPackName) {
        // WhatsApp reads this action and these extra names, so they have to stay exactly as
        // written.
        Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        // the authority WhitelistCheck asks WhatsApp about
        intent.putExtra("sticker_pack_authority", getPackageName() + ".stickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPackName);
        try {
            startActivityForResult(intent, ADD_PACK);
        } catch (ActivityNotFoundException e) {
            // No activity handles the action, meaning WhatsApp is missing or too old, so the
            // update prompt is offered.
            new StickerPackNotAddedMessageFragment().show(getSupportFragmentManager(), "sticker_pack_not_added");
        }
    }

    /**
     * Added: the result goes back to the caller. Cancelled: WhatsApp's validation error, or the
     * not-added message when WhatsApp gives no reason.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ADD_PACK) {
            return;
        }
        if (resultCode == RESULT_CANCELED) {
            // A cancel with data but no validation_error shows nothing; only a cancel with no data
            // at all gets the not-added message.
            if (data != null) {
                String validationError = data.getStringExtra("validation_error");
                if (validationError != null) {
                    MessageDialogFragment.newInstance(R.string.title_validation_error, validationError)
                            .show(getSupportFragmentManager(), "validation error");
                }
            } else {
                new StickerPackNotAddedMessageFragment().show(getSupportFragmentManager(), "sticker_pack_not_added");
            }
        } else {
            // Every result other than cancel, RESULT_OK included, is handed back to the caller and
            // the screen closes.
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * The pack was not added: WhatsApp is missing or too old, so the store page is offered.
     */
    public static final class StickerPackNotAddedMessageFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.add_pack_fail_prompt_update_whatsapp)
                    .setPositiveButton(R.string.update_whatsapp, (dialog, which) -> {
                        try {
                            // Without an app for market links the tap is only logged, and the
                            // dialog closes as usual.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.whatsapp")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, (dialog, which) -> dismiss())
                    .create();
        }
    }
}
