// Stand-in for Android-Image-Cropper's CropImageView (see CropImage). The view itself is not used by
// the app; here the class only holds CropResult, the outcome of a crop.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {
    private CropImageView() {
    }

    /**
     * Unlike the library's CropResult, this holds only the uri and error.
     */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image, a JPEG in the cache dir; null when cropping failed. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
