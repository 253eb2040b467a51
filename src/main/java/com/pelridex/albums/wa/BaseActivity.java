/*
 * Base activity that routes toolbar up navigation to back-press handling. It also provides a
 * reusable dialog fragment that shows a message, an optional title and an OK button.
 */
package com.pelridex.albums.wa;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true reports the up action as handled.
        onBackPressed();
        return true;
    }

    public static final class MessageDialogFragment extends DialogFragment {

        private static final String ARG_TITLE_ID = "title_id";
        private static final String ARG_MESSAGE = "message";

        /**
         * The values go in the arguments Bundle so they survive fragment recreation; a titleId of
         * 0 means the dialog has no title.
         */
        public static DialogFragment newInstance(
                int titleId, String message) {
            DialogFragment dialog = new BaseActivity.MessageDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_TITLE_ID, titleId);
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            int titleId = getArguments().getInt(ARG_TITLE_ID);
            String message = getArguments().getString(ARG_MESSAGE);

            // OK calls the fragment's dismiss, which closes the dialog and removes the fragment.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity())
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, (di, which) -> dismiss());
            if (titleId != 0) {
                builder.setTitle(titleId);
            }
            return builder.create();
        }
    }


}
