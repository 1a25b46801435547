package com.selbero.azimov.dialogs;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

/**
 * Explains why a permission is needed; OK asks the system for the permission in the argument
 * "args_permission", through the target fragment when there is one, else through the activity,
 * with the target request code.
 */
public class PermissionDialogFragment extends AlertDialogFragment {

    @Override
    protected void onPositive() {
        // One permission per request. A missing argument gives an array holding null.
        String[] permissions = new String[]{getArguments().getString("args_permission")};
        Fragment target = getTargetFragment();
        if (target != null) {
            // Asking through the target fragment sends the result to that fragment's
            // onRequestPermissionsResult.
            target.requestPermissions(permissions, getTargetRequestCode());
        } else if (getActivity() != null) {
            ActivityCompat.requestPermissions(getActivity(), permissions, getTargetRequestCode());
        }
    }
}
