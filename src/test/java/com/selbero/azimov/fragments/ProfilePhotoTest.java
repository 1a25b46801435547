/*
 * Drives the own-details photo flow by feeding results into DetailsView_Fragment.onActivityResult
 * by hand. After logging in and granting camera and storage permissions, the test opens the
 * details page of the test attendee. One result makes the fragment launch an image-capture intent.
 * The test then acts as the camera: it writes a small JPEG into the single file in the profile
 * cache folder and reports success. It waits until the server account and the local profile hold
 * the same photo url. A last result removes the photo, checked by a toast and by empty urls on
 * both sides.
 */
package com.selbero.azimov.fragments;

import static com.selbero.azimov.AttendeeTestApp.account;
import static com.selbero.azimov.AttendeeTestApp.current;
import static com.selbero.azimov.AttendeeTestApp.idle;
import static com.selbero.azimov.AttendeeTestApp.login;
import static com.selbero.azimov.AttendeeTestApp.start;
import static com.selbero.azimov.AttendeeTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.selbero.azimov.AttendeeTestApp;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.services.AttendeeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    private EventServer mServer;
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = AttendeeTestApp.server();
        mActivity = start();
    }

    @After
    public void tearDown() {
        AttendeeTestApp.finish();
        mServer.stop();
    }

    /** Own details page: a camera picture is uploaded as the attendee photo; remove clears it on the server. */
    @Test
    public void cameraPhotoUploadedThenRemoved() throws Exception {
        login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Attendee.launchDetailsPageFromAttendeeSerial(AttendeeTestApp.ATTENDEE);
        idle();
        DetailsView_Fragment details = (DetailsView_Fragment) current(mActivity);
        // This request and result code pair makes the fragment start an image capture, which the
        // next line checks by reading the next activity started for a result.
        details.onActivityResult(DetailsView_Fragment.REQUEST_PROFILE_PICTURE, 644, null);
        Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its picture into the file the FileProvider uri names
        File[] files = new File(mActivity.getCacheDir(), mActivity.getString(R.string.cache_profile)).listFiles();
        // Exactly one file must exist: the target the capture was pointed at.
        assertEquals(1, files.length);
        try (FileOutputStream out = new FileOutputStream(files[0])) {
            // A 40x30 bitmap compressed as JPEG at quality 90 becomes the captured picture.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Reporting RESULT_OK under this request code makes the fragment upload the file just
        // written.
        details.onActivityResult(13242, Activity.RESULT_OK, null);
        // The server names the photo "/photos/", then the attendee id, then a dash. The second
        // wait checks that the local profile then took the same url.
        waitFor(() -> account.pictureUrl.contains("/photos/" + AttendeeTestApp.ATTENDEE + "-"));
        waitFor(() -> AttendeeApi.getInstance().getProfile().getPictureUrl().equals(account.pictureUrl));

        // This second result code on the profile-picture request removes the photo. Success shows
        // up as the toast, then as empty urls on the server account and in the local profile.
        details.onActivityResult(DetailsView_Fragment.REQUEST_PROFILE_PICTURE, 734, null);
        waitFor(() -> mActivity.getString(R.string.change_photo_remove_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", account.pictureUrl);
        assertTrue(AttendeeApi.getInstance().getProfile().getPictureUrl().isEmpty());
    }
}
