package io.github.quararia.strikers;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Grava as configurações do app no {@code strikers.ini}.
 *
 * <p>Reescreve linha por linha só as chaves em que o menu mexe; o resto do arquivo passa
 * intacto, comentários incluídos.
 */
final class Configuracao {

    private static final String TAG = "strikers";
    private Configuracao() {}

    /**
     * Baixa do menu pro arquivo. Falso se não deu pra gravar.
     */
    static boolean gravar(Context c, Preferencias p) {
        // Keys are written in insertion order. Keys that do not exist in the file yet are appended
        // in this order.
        Map<String, String> v = new LinkedHashMap<>();

        // O arquivo guarda um fator de escala relativo a 448 linhas.
        int linhas = p.numero(Preferencias.RES_LINHAS);
        // Locale.ROOT keeps a dot as the decimal mark. For example, 720 lines gives "1.607". Zero
        // or fewer lines leaves the key commented out.
        v.put("res_scale", linhas <= 0 ? null : String.format(Locale.ROOT, "%.3f", linhas / 448f));

        v.put("msaa", Integer.toString(p.numero(Preferencias.MSAA)));
        v.put("aniso", Integer.toString(p.numero(Preferencias.ANISO)));
        v.put("fps_limit", Integer.toString(p.numero(Preferencias.FPS_LIMIT)));

        v.put("vsync", p.ligado(Preferencias.VSYNC) ? "1" : "0");
        v.put("widen", p.numero(Preferencias.ESTICAR) == 0 ? "fit" : "stretch");

        // proporção: 1 = 16:9, 2 = 4:3, qualquer outro = sem chave
        int aspectoIdx = p.numero(Preferencias.PROPORCAO);
        v.put("aspect", aspectoIdx == 1 ? "16:9" : (aspectoIdx == 2 ? "4:3" : null));

        v.put("unlock_all", !p.ligado(Preferencias.DESBLOQUEAR) ? null : "1");
        // Região e idioma: vazio = sem chave.
        v.put("region", vazioParaNulo(p.texto(Preferencias.REGIAO)));
        v.put("language", vazioParaNulo(p.texto(Preferencias.IDIOMA)));

        // overlay is always commented out, and backend is always forced to vulkan.
        v.put("overlay", null);
        v.put("backend", "vulkan");

        return reescrever(new File(StrikersHome.homeDir(c), "strikers.ini"), v);
    }

    private static String vazioParaNulo(String s) { return s == null || s.isEmpty() ? null : s; }

    /** Garante o valor dado para cada chave, preservando o resto. Nulo = a linha fica comentada. */
    private static boolean reescrever(File arq, Map<String, String> valores) {
        List<String> linhas = new ArrayList<>();
        if (arq.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(arq))) {
                String l;
                while ((l = br.readLine()) != null) linhas.add(l);
            } catch (IOException e) {
                Log.w(TAG, "não deu para ler " + arq, e);
            }
        }

        // cada chave reivindica a 1ª linha dela; as demais viram comentário.
        Map<String, Boolean> jaTemLinha = new LinkedHashMap<>();
        for (String k : valores.keySet()) jaTemLinha.put(k, false);
        for (int i = 0; i < linhas.size(); i++) {
            // Commented-out keys match too, so a line like "#msaa = 4" is reused instead of a new
            // line being appended.
            String k = nomeDaChave(linhas.get(i));
            if (k == null || !valores.containsKey(k)) continue;
            if (Boolean.TRUE.equals(jaTemLinha.get(k))) {
                // Later duplicates get one more leading # and are otherwise left as they were.
                linhas.set(i, "#" + linhas.get(i));
            } else {
                String v = valores.get(k);
                // The whole line is replaced, so trailing text on that line is lost and the key is
                // written in lowercase.
                linhas.set(i, v == null ? "#" + k + " =" : k + " = " + v);
                jaTemLinha.put(k, true);
            }
        }

        // o que não tinha linha nenhuma vai pro fim.
        List<String> novas = new ArrayList<>();
        for (Map.Entry<String, String> e : valores.entrySet()) {
            if (Boolean.TRUE.equals(jaTemLinha.get(e.getKey()))) continue;
            novas.add(e.getValue() == null ? "#" + e.getKey() + " =" : e.getKey() + " = " + e.getValue());
        }
        if (!novas.isEmpty()) {
            linhas.add("");
            linhas.add("# Escrito pelo menu de configurações do aplicativo.");
            linhas.addAll(novas);
        }

        // FileOutputStream truncates the file. Every line is written with "\n" whatever the
        // original line endings were.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(arq), "UTF-8")) {
            for (String l : linhas) w.write(l + "\n");
            return true;
        } catch (IOException e) {
            Log.w(TAG, "não deu para gravar " + arq, e);
            return false;
        }
    }

    /**
     * Nome da chave da linha, em minúsculas, mesmo se a linha estiver comentada com
     * {@code #} ou {@code ;}. Nulo se a linha não tiver a forma "chave = ...".
     */
    private static String nomeDaChave(String linha) {
        String s = linha.trim();
        while (s.startsWith("#") || s.startsWith(";")) s = s.substring(1).trim();
        int eq = s.indexOf('=');
        // A missing '=' gives -1, and a leading '=' means the key is empty.
        if (eq <= 0) return null;
        String k = s.substring(0, eq).trim();
        if (k.isEmpty()) return null;
        for (int i = 0; i < k.length(); i++) {
            char c = k.charAt(i);
            // Spaces or punctuation mean ordinary comment text containing '=', not a key.
            if (!Character.isLetterOrDigit(c) && c != '_') return null; // não parece chave, é prosa
        }
        return k.toLowerCase(Locale.ROOT);
    }
}
