// Stand-in for GStreamer for Android's Java class: initializes Debian's GStreamer once through
// gst1-java-core, and throws when it can't.
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    private GStreamer() {
    }

    /**
     * Declares no checked exception, unlike GStreamer for Android's init, which throws Exception.
     */
    public static synchronized void init(Context context) {
        if (!Gst.isInitialized()) {
            Gst.init(Version.of(1, 16), "gst_media_engine");
        }
    }
}
