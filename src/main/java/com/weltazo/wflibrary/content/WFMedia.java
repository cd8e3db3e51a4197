/*
 * Describes media placed on a map, with a MediaType enum that turns numeric type codes into audio,
 * video or image kinds.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

/**
 * Interface for a media object in the Weltazo platform.
 *
 */
@Keep
@SuppressWarnings("WeakerAccess")
public interface WFMedia extends WFMapContent {
    @Keep
    enum MediaType {
        AUDIO("audio/"),
        VIDEO("video/"),
        IMAGE("image/");

        private final String extension;

        MediaType(String type) {
            this.extension = type;
        }

        public final String getExtension() {
            return extension;
        }

        /**
         * Maps MediaEntity codes 1, 2 and 3 to AUDIO, VIDEO and IMAGE; any other code, such as -1,
         * yields VIDEO.
         */
        public static MediaType getMediaType(int type) {
            switch (type) {
                case MediaEntity.MEDIA_TYPE_AUDIO:
                    return AUDIO;

                case MediaEntity.MEDIA_TYPE_VIDEO:
                    return VIDEO;

                case MediaEntity.MEDIA_TYPE_PICTURE:
                    return IMAGE;

                default:
                    return VIDEO;
            }
        }
    }

    /**
     * The same prefix strings as the enum's extensions, as plain constants.
     */
    @Keep
    String AUDIO_EXTENSION = "audio/";
    @Keep
    String VIDEO_EXTENSION = "video/";
    @Keep
    String IMAGE_EXTENSION = "image/";


    MediaType getType();
}
