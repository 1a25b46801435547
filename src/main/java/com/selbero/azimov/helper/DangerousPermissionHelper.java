package com.selbero.azimov.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.dialogs.AlertDialogFragment;
import com.selbero.azimov.dialogs.PermissionDialogFragment;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.util.alert.AlertUtil;
import com.selbero.azimov.util.alert.IActionableAlertBuilder;
import com.selbero.azimov.view.DangerousPermissionRequestView;

/**
 * Helper class to manage Android dangerous app permissions.
 */
public class DangerousPermissionHelper
{

	/**
	 * Request codes are matched in showPermissionWarning to pick the permission label, so a new
	 * code needs a case there or it falls back to the generic system label.
	 */
	public static final int PERMISSION_REQUEST_LOCATION             = 5;
	public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 6;
	public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 7;
	public static final int PERMISSION_REQUEST_CAMERA = 8;
	public static final int PERMISSION_REQUEST_WRITE_CALENDAR = 9;
	public static final int PERMISSION_REQUEST_READ_CALENDAR = 10;
	public static final int PERMISSION_REQUEST_RECORD_AUDIO = 11;

	/**
	 * One helper instance covers exactly one permission; both request paths and the settings
	 * warning use this string.
	 */
	private final String mPermission;

	// The permission you want, see Manifest for string constants
	public DangerousPermissionHelper(String permission )
	{
		mPermission = permission;
	}


	/**
	 * Is permission granted to code to accessing a dangerous action.
	 *
	 * @return true if operating system permissions are already confirmed, and can be used that particular dangerous operation.
	 */
	public boolean isPermissionEnabledByUser(){
		// Checks against the application context from Controller, so it works without an activity
		// and reflects the current grant state at each call.
		return ContextCompat.checkSelfPermission(Controller.getContext(),
				mPermission) == PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermission( @NonNull String deniedMessage, @NonNull FragmentActivity activity, @NonNull int requestCode ) {
		// Rationale is true only after an earlier denial without "don't ask again"; in that case
		// the explanation dialog is shown first instead of the system prompt.
		if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, mPermission ) ) {
			Bundle args = new AlertDialogFragment.ArgsBuilder()
					.setMessage( deniedMessage )
					.setPositiveText(android.R.string.ok)
					.setNegativeText(R.string.dangerous_permission_dismiss)
					.build();

			DialogFragment alertDialogFragment = new PermissionDialogFragment();
			// The dialog reads the permission from this key, so the key must match what
			// PermissionDialogFragment expects.
			args.putString( "args_permission", mPermission );
			alertDialogFragment.setArguments( args );
			// There is no target fragment here, so only the request code travels with the dialog
			// and the result goes to the activity.
			alertDialogFragment.setTargetFragment( null, requestCode );
			alertDialogFragment.show( activity.getSupportFragmentManager(), null );

		} else {
			systemPermissionRequest(activity, requestCode);
		}
	}

	/**
	 * Resolves the message through the application context and then uses the fragment path below.
	 */
	public void requestPermission( int messageResId, @NonNull Fragment fragment, int requestCode ) {
		Context context = Controller.getContext();
		requestPermission( context.getString( messageResId ), fragment, requestCode);
	}

	/**
	 * Request the permission.
	 * If there's an alert view present try and use it, else use fragment dialog
	 *
	 * @param deniedMessage The string explanation of why this permission is being prompted to the user
	 * @param fragment The fragment that is requesting
	 * @param requestCode The unique code used to allow the fragment to know which request for permission was being asked for
     */
	public void requestPermission(@NonNull String deniedMessage, @NonNull final Fragment fragment, final int requestCode){
		// When a rationale is due, the inline request view is tried first and the dialog only when
		// it cannot be shown.
		if ( ActivityCompat.shouldShowRequestPermissionRationale( fragment.getActivity(), mPermission ) ) {

			RelativeLayout viewHolder = ViewUtil.findFragmentViewHolder( fragment.getView() );
			DangerousPermissionRequestView view = DangerousPermissionRequestView.make( viewHolder, deniedMessage, fragment.getActivity(), requestCode )
					.setActionListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							// The system request is made only after the user taps the action on
							// the inline view, so the result comes back to this fragment.
							systemPermissionRequest( fragment, requestCode);
						}
					} );

			// show() returns false when the view cannot be displayed, for example when no holder
			// layout is found; the dialog fallback covers that case.
			if ( !view.show() ) {
				Bundle args = new AlertDialogFragment.ArgsBuilder()
						.setMessage( deniedMessage )
						.setPositiveText(android.R.string.ok)
						.setNegativeText( R.string.dangerous_permission_dismiss )
						.build();

				DialogFragment alertDialogFragment = new PermissionDialogFragment();
				args.putString( "args_permission", mPermission );
				alertDialogFragment.setArguments( args );
				// Targeting the fragment lets the dialog route its outcome back to the same
				// fragment with the same request code.
				alertDialogFragment.setTargetFragment( fragment, requestCode );
				alertDialogFragment.show( fragment.getFragmentManager(), null );
			}

		} else {
			systemPermissionRequest( fragment, requestCode);
		}
	}

    /**
     * Make the permission request explicitly from a fragment (to support explanation alert dialog)
     * @param fragment The fragment that is asking for permission
     * @param requestCode The unique code used to allow the fragment to know which request for permission was being asked for
     */
	private void systemPermissionRequest( Fragment fragment, int requestCode){
		// Requests through the fragment so onRequestPermissionsResult is delivered to the
		// fragment, not only to the activity.
		fragment.requestPermissions( new String[]{mPermission}, requestCode );
	}

    /**
     * Make the permission request explicitly from an activity (to support explanation alert dialog)
     * @param activity The extent of the requesting view
     * @param requestCode The unique code used to allow the fragment to know which request for permission was being asked for
     */
	private void systemPermissionRequest( FragmentActivity activity, int requestCode)
	{
		// Results arrive in the activity's onRequestPermissionsResult under the given request
		// code.
		ActivityCompat.requestPermissions( activity, new String[]{mPermission}, requestCode );
	}

	/**
	 * See if the permission was granted.
	 * @param grantResults The grant results of the request, the first entry is checked
     * @return true if the first requested permission was granted
     */
	public boolean isPermissionRequestGranted( int[] grantResults ){
		// An empty result array happens when the request is interrupted; it counts as not granted.
		// Only index 0 is read because each request asks for a single permission.
		if ( grantResults.length > 0 ) {
			return ( grantResults[0] == PackageManager.PERMISSION_GRANTED );
		}

		return false;

	}

	/**
	 * Shown after a denial; offers a shortcut to the app's system settings page. A null activity
	 * or no available alert does nothing.
	 */
	public void showPermissionWarning( @Nullable final Activity activity, int requestCode ) {
		if ( activity == null ) {
			return;
		}

		IActionableAlertBuilder alert = AlertUtil.getActionableAlert( activity );
		if ( alert == null ) {
			return;
		}

		String permissionName;
		// Read and write variants share one label, for example codes 9 and 10 both show the
		// calendar name. Unknown codes use the system label.
		switch ( requestCode ) {
			case( PERMISSION_REQUEST_LOCATION ):
				permissionName = activity.getString( R.string.permissions_location );
				break;
			case PERMISSION_REQUEST_WRITE_CALENDAR:
			case PERMISSION_REQUEST_READ_CALENDAR:
				permissionName = activity.getString( R.string.permissions_calendar );
				break;
			case PERMISSION_REQUEST_CAMERA:
				permissionName = activity.getString( R.string.permissions_camera );
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
			case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
				permissionName = activity.getString( R.string.permissions_storage );
				break;
			case PERMISSION_REQUEST_RECORD_AUDIO:
				permissionName = activity.getString( R.string.permissions_audio );
				break;

			default:
				permissionName = activity.getString( R.string.permissions_system );
				break;
		}

		String message = activity.getString( R.string.permissions_allow, permissionName );

		alert.setAction( R.string.permissions_settings, new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				// The "package:" URI opens the details screen for this app only. A new-task flag
				// is set, so a result is not expected to come back through request code 168.
				Intent myAppSettings = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse( "package:" + activity.getPackageName() ) );
				myAppSettings.addCategory( Intent.CATEGORY_DEFAULT );
				myAppSettings.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				activity.startActivityForResult( myAppSettings, 168 );

			}
		} ).text( message ).show( );
	}


}
