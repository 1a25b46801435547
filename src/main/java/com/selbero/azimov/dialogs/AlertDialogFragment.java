/*
 * Builds an AlertDialog from the Bundle that ArgsBuilder produces and that is set as the
 * fragment's arguments. The Bundle holds a message string and button labels given as string
 * resource ids. A button is added only for a non-zero id, and the positive one calls onPositive,
 * which does nothing here so subclasses override it.
 */
package com.selbero.azimov.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;

/**
 * A message dialog built from its arguments (see {@link ArgsBuilder}); subclasses act on the
 * positive button through {@link #onPositive()}.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String ARGS_MESSAGE = "args_message";
    private static final String ARGS_POSITIVE = "args_positive";
    private static final String ARGS_NEGATIVE = "args_negative";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments fall back to an empty Bundle, giving a null message and no buttons,
        // since absent ints read as 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARGS_MESSAGE));
        if (args.getInt(ARGS_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARGS_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositive();
                }
            });
        }
        if (args.getInt(ARGS_NEGATIVE) != 0) {
            // A null listener lets the negative button simply dismiss the dialog.
            builder.setNegativeButton(args.getInt(ARGS_NEGATIVE), null);
        }
        return builder.create();
    }

    protected void onPositive() {
    }

    public static class ArgsBuilder {

        private final Bundle mArgs = new Bundle();

        public ArgsBuilder setMessage(String message) {
            mArgs.putString(ARGS_MESSAGE, message);
            return this;
        }

        public ArgsBuilder setPositiveText(@StringRes int text) {
            mArgs.putInt(ARGS_POSITIVE, text);
            return this;
        }

        public ArgsBuilder setNegativeText(@StringRes int text) {
            mArgs.putInt(ARGS_NEGATIVE, text);
            return this;
        }

        public Bundle build() {
            // The same Bundle is returned on each call, so later setter calls change a bundle
            // already handed out.
            return mArgs;
        }
    }
}
