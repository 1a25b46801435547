/*
 * Holds the values a generic audio load needs and turns them into an explicit LOAD_AUDIO intent
 * for the generic service class. The Builder takes the required URI and title in its constructor
 * and the optional fields through chained setters, and build copies them into the constructor. The
 * extra keys here must match the ones GenericAudioService.handleLoadAudio reads.
 */
package com.pritelor.player.service;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.Controller;
import com.selbero.azimov.pojo.Nav;

/**
 * {@link AudioServiceLaunchData} implementation made for launching the {@link GenericAudioService}
 */
public class GenericAudioServiceLaunchData implements AudioServiceLaunchData {

    private final Uri mAudioUri;

    private final String mTitle, mSubtitle, mThumbnailUrl;

    private final Nav mContentNav;

    /**
     * Protected, so instances come from the Builder or from subclasses. Nothing here checks the
     * arguments: a null URI or empty title is reported as an error by the service instead.
     */
    protected GenericAudioServiceLaunchData(@NonNull Uri audioUri,
                                            @NonNull String title,
                                            @Nullable String subtitle,
                                            @Nullable String thumbnailUrl,
                                            @Nullable Nav contentNav) {
        mAudioUri = audioUri;
        mTitle = title;
        mSubtitle = subtitle;
        mThumbnailUrl = thumbnailUrl;
        mContentNav = contentNav;
    }

    @Override
    public @NonNull
    Intent getIntent() {
        // Null optional fields are still added as extras. The service treats an empty thumbnail as
        // none and a null nav as no tap action.
        return new Intent(Controller.getContext(), AudioServiceManager.AudioServiceType.GENERIC.serviceClass)
                .setAction("AudioService.action.LOAD_AUDIO")
                .setData(mAudioUri)
                .putExtra("AudioService.extra.TITLE", mTitle)
                .putExtra("AudioService.extra.SUBTITLE", mSubtitle)
                .putExtra("AudioService.extra.THUMBNAIL_URL", mThumbnailUrl)
                .putExtra("AudioService.extra.CONTENT_NAV", mContentNav);
    }

    /** Builder for a {@link GenericAudioServiceLaunchData} */
    public static class Builder {

        private final Uri mAudioUri;

        private final String mTitle;

        private String mSubtitle, mThumbnailUrl;

        private Nav mContentNav;

        /**
         * The two required fields are fixed here and cannot be changed later.
         */
        public Builder(@NonNull Uri audioUri, @NonNull String title) {
            mAudioUri = audioUri;
            mTitle = title;
        }

        public Uri getAudioUri() {
            return mAudioUri;
        }

        public String getTitle() {
            return mTitle;
        }

        public Builder setSubtitle(String subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        public String getSubtitle() {
            return mSubtitle;
        }

        public Builder setThumbnailUrl(String thumbnailUrl) {
            mThumbnailUrl = thumbnailUrl;
            return this;
        }

        public String getThumbnailUrl() {
            return mThumbnailUrl;
        }

        public Builder setContentNav(Nav contentNav) {
            mContentNav = contentNav;
            return this;
        }

        public Nav getContentNav() {
            return mContentNav;
        }

        /**
         * Every call creates a new object from the current fields, so the builder can be reused
         * after adjusting its setters.
         */
        public GenericAudioServiceLaunchData build() {
            return new GenericAudioServiceLaunchData(mAudioUri, mTitle, mSubtitle, mThumbnailUrl, mContentNav);
        }
    }
}
