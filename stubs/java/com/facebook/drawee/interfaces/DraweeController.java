// Stand-in for Fresco's DraweeController: what SimpleDraweeView loads and whom it tells.
package com.facebook.drawee.interfaces;

import android.net.Uri;

import com.facebook.drawee.controller.ControllerListener;

public interface DraweeController {
    Uri getUri();

    ControllerListener getControllerListener();
}
