/*
 * Stand-in for Aurora's surface (dev.encounter.aurora.AuroraSurface), which no registry serves:
 * the SDL surface the game's renderer would own. The renderer is not rebuilt.
 */
package dev.encounter.aurora;

import android.content.Context;

import org.libsdl.app.SDLSurface;

public class AuroraSurface extends SDLSurface {
    public AuroraSurface(Context context) {
        super(context);
    }
}
