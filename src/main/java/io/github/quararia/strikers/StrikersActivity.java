/*
 * Runs the game inside SDL's activity: it loads the native "main" library, swaps in an
 * AuroraSurface as the render surface, and stacks a touch overlay and a top-centred HUD over SDL's
 * content. StrikersHome.prepare runs before super.onCreate so the game home exists before the
 * engine starts. A main-thread Handler polls Toque.ligada() every second to show or hide the
 * overlay until onDestroy clears it. Each resume rereads Preferencias to reload the overlay and
 * toggle the HUD.
 */
package io.github.quararia.strikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import dev.encounter.aurora.AuroraSurface;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Atividade do jogo: SDL com a superficie do Aurora, overlay de toque e HUD por cima.
 */
public class StrikersActivity extends SDLActivity {
    private OverlayView overlay;
    private HudView hud;
    private Preferencias prefs;
    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread and may change view
     * visibility directly.
     */
    private final Handler relogio = new Handler(Looper.getMainLooper());

    /**
     * SDL loads these native libraries by name, so "main" maps to libmain.so.
     */
    @Override protected String[] getLibraries() { return new String[] { "main" }; }

    /* troca a superficie do SDL pela do aurora */
    @Override protected SDLSurface createSDLSurface(Context ctx) {
        return new AuroraSurface(ctx);
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(Idiomas.envolver(base));
    }

    @Override protected void onCreate(Bundle b) {
        StrikersHome.prepare(this);  // antes de o motor subir
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        telaCheia();
        prefs = new Preferencias(this);
        overlay = new OverlayView(this);
        overlay.recarregar(prefs);
        // Calls soltarTudo before the menu opens so no on-screen control stays held while the
        // dialog has input; the callback reloads the overlay after settings change.
        overlay.aoPedirMenu(() -> {
            overlay.soltarTudo();
            MenuConfig.abrir(this, prefs, () -> overlay.recarregar(prefs));
        });
        // addContentView layers views over SDL's layout; later additions draw on top, so the HUD
        // sits above the overlay.
        addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hud = new HudView(this);
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        hl.topMargin = Vitrine.dp(this, 8);
        addContentView(hud, hl);
        prepararVidro();
        seguirControleFisico();
    }

    /** Fundo do overlay: a arte borrada, montada fora da thread principal.
     *  Se falhar, o overlay fica sem vidro. */
    private void prepararVidro() {
        // Runs on a thread named "vidro". The source bitmap is recycled once blurred because only
        // the blurred copy is kept. The result goes back to the UI thread because views may only
        // be touched there. Catching Throwable also covers errors such as running out of memory.
        new Thread(() -> {
            try {
                Bitmap capa = Vitrine.arte(this, 480);
                if (capa == null) return;
                Bitmap vidro = Vidro.desfocar(capa, 240, 12);
                capa.recycle();
                runOnUiThread(() -> { if (overlay != null) overlay.definirVidro(vidro); });
            } catch (Throwable t) {
                Log.w("strikers", "sem vidro para o overlay", t);
            }
        }, "vidro").start();
    }

    private void telaCheia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /** a cada segundo mostra ou esconde o overlay de toque conforme Toque.ligada() */
    private void seguirControleFisico() {
        // The runnable posts itself again at the end of each run, so it repeats every second until
        // onDestroy removes it. Visibility changes only when it differs, and soltarTudo runs
        // before the overlay is hidden.
        relogio.postDelayed(new Runnable() {
            @Override public void run() {
                if (overlay != null) {
                    boolean fisico = Toque.ligada();
                    int vis = fisico ? View.VISIBLE : View.GONE;
                    if (overlay.getVisibility() != vis) {
                        if (!fisico) overlay.soltarTudo();
                        overlay.setVisibility(vis);
                    }
                }
                relogio.postDelayed(this, 1000);
            }
        }, 1000);
    }

    @Override protected void onResume() {
        super.onResume();
        telaCheia();
        // Rereads preferences so changes made while paused, such as in the settings menu, take
        // effect.
        if (overlay != null && prefs != null) overlay.recarregar(prefs);
        if (hud != null && prefs != null) hud.setVisibility(prefs.ligado(Preferencias.HUD)
                ? View.VISIBLE : View.GONE);
    }

    @Override public void onWindowFocusChanged(boolean foco) {
        super.onWindowFocusChanged(foco);
        if (foco) telaCheia();
        else if (overlay != null) overlay.soltarTudo();  // sem toque preso ao perder o foco
    }

    @Override protected void onDestroy() {
        // Removes pending callbacks before super.onDestroy so the self-reposting poll stops and
        // stops referring to this activity.
        relogio.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
