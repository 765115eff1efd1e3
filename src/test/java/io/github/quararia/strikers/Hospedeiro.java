package io.github.quararia.strikers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The host's part under Robolectric: the device's shared storage, and reading a screen. */
final class Hospedeiro {
    private Hospedeiro() {}

    /** Robolectric has no shared storage until one is named. */
    static void prepararArmazenamento() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /** The texts a screen shows, in order. */
    static List<String> textos(View v) {
        List<String> saida = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return saida;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (!t.isEmpty()) saida.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) saida.addAll(textos(g.getChildAt(i)));
        }
        return saida;
    }
}
