/*
 * Stand-in for SDL's Android activity (org.libsdl.app.SDLActivity), which no registry serves.
 * It does only what the app's activity relies on: load the native libraries by name, make the
 * surface and show it. The engine behind it is not rebuilt.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * A missing native library is only logged here, whereas SDL shows an error dialog and finishes the
 * activity.
 */
public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String nome : getLibraries()) {
            try {
                System.loadLibrary(nome);
            } catch (UnsatisfiedLinkError e) {
                Log.w("SDL", "no native library " + nome, e);
            }
        }
        setContentView(createSDLSurface(this));
    }
}
