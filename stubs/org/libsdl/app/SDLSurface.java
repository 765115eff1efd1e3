/*
 * Stand-in for SDL's Android surface (org.libsdl.app.SDLSurface), which no registry serves:
 * a plain SurfaceView the game would draw into. SDL's input and rendering are not rebuilt.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Unlike SDL's, this surface registers no surface or input callbacks.
 */
public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
