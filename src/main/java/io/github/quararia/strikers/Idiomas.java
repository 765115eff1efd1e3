package io.github.quararia.strikers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Os idiomas da interface do app. "Sistema" (código vazio) segue a
 * configuração do aparelho; os demais códigos são tags de idioma que vão
 * direto para {@link Locale#forLanguageTag}.
 */
final class Idiomas {

    private Idiomas() {}

    /** Códigos das opções; indexado por posição, casando com {@link #nomes}. */
    static final String[] CODIGOS = {"", "en", "pt-BR", "es", "fr", "de", "it", "ja",
            "zh-CN", "ru"};

    /** Nomes que o usuário vê, na mesma ordem de {@link #CODIGOS}. */
    private static final String[] NOMES = {
            null, "English", "Português (Brasil)", "Español", "Français", "Deutsch",
            "Italiano", "日本語", "简体中文", "Русский"};

    /** A lista de nomes, com o primeiro ("idioma do sistema") localizado. */
    static String[] nomes(Context c) {
        // The clone keeps the shared array's null slot from being overwritten.
        String[] lista = NOMES.clone();
        lista[0] = c.getString(R.string.language_system);
        return lista;
    }

    /** O nome legível do {@code codigo}, ou ele mesmo, se não estiver na lista. */
    static String nomeDe(Context c, String codigo) {
        // codigo must not be null, because isEmpty is called on it when nothing matches.
        for (int i = 0; i < CODIGOS.length; i++) if (CODIGOS[i].equals(codigo))
            return nomes(c)[i];
        return codigo.isEmpty() ? c.getString(R.string.language_system) : codigo;
    }

    /**
     * Devolve um {@link Context} rodando no idioma escolhido nas preferências.
     * Sem idioma salvo, devolve o contexto como veio e tudo segue no idioma
     * do sistema.
     */
    static Context envolver(Context realBase) {
        String codigo = new Preferencias(realBase).texto(Preferencias.IDIOMA_APP);
        if (codigo.isEmpty()) return realBase;

        Locale loc = Locale.forLanguageTag(codigo);
        Configuration cfg = new Configuration(realBase.getResources().getConfiguration());
        cfg.setLocale(loc);
        // The layout direction follows the chosen language, not the system.
        cfg.setLayoutDirection(loc);
        return realBase.createConfigurationContext(cfg);
    }
}
