package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Prefs;

/**
 * Reads the code of an attendee badge for the login form. No camera scanner is available, so the
 * code is typed in; it is stored in the pref "pref_scanner_code", which the login form reads when
 * it comes back.
 */
public class AttendeeScanCodeDialog_F extends DialogFragment {

    public static final String PREF_SCANNER_CODE = "pref_scanner_code";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendee_scan_code, container, false);
        final EditText code = (EditText) view.findViewById(R.id.et_scan_code);
        view.findViewById(R.id.btn_scan_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped, so input of only spaces counts as empty.
                String value = code.getText().toString().trim();
                if (!TextUtils.isEmpty(value)) {
                    // Only a non-blank code is stored, so an empty entry keeps any code stored
                    // before. The dialog closes either way.
                    Prefs.getInstance().put(PREF_SCANNER_CODE, value);
                }
                dismiss();
            }
        });
        return view;
    }
}
