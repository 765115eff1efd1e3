/*
 * Wraps the app's private SharedPreferences file named strikers and supplies a default for each
 * key read. Callers share the key constants; OverlayView, for example, reads opacity, size and
 * dead zone as whole percentages.
 */
package io.github.quararia.strikers;

import android.content.Context;
import android.content.SharedPreferences;

final class Preferencias {

    static final String OPACIDADE = "opacidade";
    static final String TAMANHO = "tamanho";
    static final String DIRECIONAL = "direcional";
    static final String CSTICK = "cstick";
    static final String ZONA_MORTA = "zona_morta";
    static final String DESBLOQUEAR = "desbloquear";
    static final String FPS_LIMIT = "fps_limit";
    static final String VSYNC = "vsync";
    static final String PROPORCAO = "proporcao";
    static final String REGIAO = "regiao";
    static final String VIBRAR = "vibrar";
    static final String HUD = "hud";
    static final String RES_LINHAS = "res_linhas";
    static final String ANISO = "aniso";
    static final String MSAA = "msaa";
    static final String ESTICAR = "esticar";
    static final String DRIVER = "driver";
    static final String IDIOMA = "idioma";
    static final String IDIOMA_APP = "idioma_app";

    private final SharedPreferences prefs;

    Preferencias(Context contexto) {
        prefs = contexto.getSharedPreferences("strikers", Context.MODE_PRIVATE);
    }

    /**
     * Every boolean key defaults to false except VIBRAR, which defaults to true.
     */
    boolean ligado(String chave) {
        switch (chave) {
            case CSTICK: return prefs.getBoolean(chave, false);
            case DESBLOQUEAR: return prefs.getBoolean(chave, false);
            case VIBRAR: return prefs.getBoolean(chave, true);
            case VSYNC: return prefs.getBoolean(chave, false);
            case HUD: return prefs.getBoolean(chave, false);
            default: return prefs.getBoolean(chave, false);
        }
    }

    /**
     * Opacity and size default to 100 percent, the dead zone to 8, ANISO to 16, MSAA and ESTICAR
     * to 1, and any other key to 0. A key stored as another type makes SharedPreferences throw
     * ClassCastException.
     */
    int numero(String chave) {
        switch (chave) {
            case OPACIDADE: return prefs.getInt(chave, 100);
            case TAMANHO: return prefs.getInt(chave, 100);
            case PROPORCAO: return prefs.getInt(chave, 0);
            case FPS_LIMIT: return prefs.getInt(chave, 0);
            case RES_LINHAS: return prefs.getInt(chave, 0);
            case ANISO: return prefs.getInt(chave, 16);
            case MSAA: return prefs.getInt(chave, 1);
            case ZONA_MORTA: return prefs.getInt(chave, 8);
            case ESTICAR: return prefs.getInt(chave, 1);
            default: return prefs.getInt(chave, 0);
        }
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a following read
     * already sees the new value.
     */
    void ligar(String chave, boolean valor) { prefs.edit().putBoolean(chave, valor).apply(); }
    void definir(String chave, int valor) { prefs.edit().putInt(chave, valor).apply(); }

    String texto(String chave) { return prefs.getString(chave, ""); }
    void definirTexto(String chave, String valor) { prefs.edit().putString(chave, valor).apply(); }
}
