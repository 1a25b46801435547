package com.pritelor.player.service;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;

/**
 * Data class, used to present audio service options when launching the service
 */
public class TourAudioServiceLaunchData extends GenericAudioServiceLaunchData {

  private final DataObject mTourStop;

  /**
   * Constructor
   *
   * @param audioUri     URI of the audio file to play (remote or local)
   * @param title        Item title to display in a notification
   * @param subTitle     Item sub title to display in a notification
   * @param thumbnailUrl Thumbnail URL to display in a notification
   * @param contentNav   The content navigation to go to when a notification is clicked
   * @param tourStop     Tour stop to play audio for
   */
  protected TourAudioServiceLaunchData(@NonNull Uri audioUri, @NonNull String title,
                                       @Nullable String subTitle, @Nullable String thumbnailUrl, @Nullable Nav contentNav,
                                       @NonNull DataObject tourStop) {
    super(audioUri, title, subTitle, thumbnailUrl, contentNav);
    mTourStop = tourStop;
  }

  @NonNull
  @Override
  public Intent getIntent() {
    Intent serviceIntent = super.getIntent();

    // The class is set to the tour service so that TourAudioService reads the stop serial extra
    // below.
    serviceIntent.setClass(Controller.getInstance().getApplicationContext(),
        AudioServiceManager.AudioServiceType.TOUR.serviceClass);

    // TourAudioService uses this serial to load and save progress; without it no progress is kept.
    serviceIntent.putExtra(TourAudioService.EXTRA_TOUR_STOP_SERIAL, mTourStop.serial());

    return serviceIntent;
  }

  /**
   * Builder class for {@link TourAudioServiceLaunchData}.
   */
  public static class Builder extends GenericAudioServiceLaunchData.Builder {

    private final DataObject mTourStop;

    /**
     * Constructor
     *
     * @param audioUri The URI of the audio file to play (remote or local)
     * @param title    Item title to display in a notification
     * @param tourStop The tour stop object to play the audio for
     */
    public Builder(@NonNull Uri audioUri, @NonNull String title, @NonNull DataObject tourStop) {
      super(audioUri, title);

      mTourStop = tourStop;
    }

    /**
     * Gets the tour stop that the audio stop is for
     *
     * @return DataObject
     */
    public DataObject getTourStop() {
      return mTourStop;
    }

    @Override
    public Builder setSubtitle(String subtitle) {
      super.setSubtitle(subtitle);
      return this;
    }

    @Override
    public Builder setThumbnailUrl(String thumbnailUrl) {
      super.setThumbnailUrl(thumbnailUrl);
      return this;
    }

    @Override
    public Builder setContentNav(Nav contentNav) {
      super.setContentNav(contentNav);
      return this;
    }

    @Override
    public TourAudioServiceLaunchData build() {
      return new TourAudioServiceLaunchData(getAudioUri(), getTitle(), getSubtitle(),
          getThumbnailUrl(), getContentNav(), getTourStop());
    }
  }
}
