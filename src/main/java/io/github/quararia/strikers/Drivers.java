package io.github.quararia.strikers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Drivers Vulkan (Turnip / Qualcomm).
 * <p>
 * Um driver vira uma PASTA com o {@code .so} e o {@code meta.json}
 * (nome, descrição e nome da biblioteca). Sem o {@code meta.json}, ou sem o
 * {@code .so} que ele anuncia, a pasta não conta como driver.
 * <ul>
 *   <li>{@code <filesDir>/drivers/}: os instalados.</li>
 *   <li>{@code <home>/drivers/}: a caixa de entrada.</li>
 * </ul>
 */
final class Drivers {

    private Drivers() {}

    private static final String TAG = "strikers";

    /** Driver instalado, pronto para o jogo usar. */
    static final class Driver {
        final String id;          // o nome da pasta
        final String nome;        // do meta.json (ou o próprio id)
        final String descricao;
        final String soname;      // o nome da lib, como o meta.json anuncia
        final File pasta;

        Driver(String id, String nome, String descricao, String soname, File pasta) {
            this.id = id;
            this.nome = nome;
            this.descricao = descricao;
            this.soname = soname;
            this.pasta = pasta;
        }
    }

    /** De onde dá para baixar um driver. */
    static final class Fonte {
        final String nome;
        final String descricao;
        final String url;

        Fonte(String nome, String descricao, String url) {
            this.nome = nome;
            this.descricao = descricao;
            this.url = url;
        }
    }

    /**
     * As fontes de download oferecidas:
     * <ul>
     *   <li><b>Turnip 26, Adreno 8xx</b>: a build {@code _a8xx}.</li>
     *   <li><b>Turnip 26, geral</b> (R8).</li>
     *   <li><b>Qualcomm 840</b>: o proprietário.</li>
     * </ul>
     */
    static List<Fonte> fontes(Context c) {
        List<Fonte> lista = new ArrayList<>();
        lista.add(new Fonte("Turnip 26.0 — Adreno 8xx",
                c.getString(R.string.drv_a8xx_desc),
                "https://github.com/K11MCH1/AdrenoToolsDrivers/releases/download/v26.0.0-rc08/turnip_a8xx.zip"));
        lista.add(new Fonte("Turnip 26.0 — geral",
                c.getString(R.string.drv_general_desc),
                "https://github.com/K11MCH1/AdrenoToolsDrivers/releases/download/v26.0.0-rc08/Turnip_v26.0.0_R8.zip"));
        lista.add(new Fonte("Qualcomm 840",
                c.getString(R.string.drv_qualcomm_desc),
                "https://github.com/K11MCH1/AdrenoToolsDrivers/releases/download/v840/Qualcomm_840_adpkg.zip"));
        return lista;
    }

    /** A pasta dos drivers INSTALADOS (criada se faltar). */
    static File instalados(Context c) {
        File dir = new File(c.getFilesDir(), "drivers");
        dir.mkdirs();
        return dir;
    }

    /** A CAIXA DE ENTRADA: a pasta {@code drivers} dentro da home do app (criada se faltar). */
    static File caixaDeEntrada(Context c) {
        File dir = new File(StrikersHome.homeDir(c), "drivers");
        dir.mkdirs();
        return dir;
    }

    /** Instalados, em ordem alfabética do nome. */
    static List<Driver> lista(Context c) {
        List<Driver> lista = new ArrayList<>();
        // listFiles returns null when the folder cannot be read, and then the list stays empty.
        File[] dirs = instalados(c).listFiles();
        if (dirs == null) return lista;
        for (File d : dirs) {
            if (!d.isDirectory()) continue;
            Driver drv = ler(d);
            if (drv != null) lista.add(drv);
        }
        // Sorting ignores case and uses nome from meta.json, which may repeat. Ties keep the order
        // listFiles gave.
        Collections.sort(lista, (a, b) -> a.nome.compareToIgnoreCase(b.nome));
        return lista;
    }

    /** O driver com este id, ou {@code null} se ele sumiu. */
    static Driver porId(Context c, String id) {
        if (id == null || id.isEmpty()) return null;
        // Every lookup rescans the disk and parses each meta.json again.
        for (Driver d : lista(c)) if (d.id.equals(id)) return d;
        return null;
    }

    /**
     * Uma pasta vale como driver se TIVER o {@code .so} que o próprio {@code meta.json}
     * anuncia.
     */
    private static Driver ler(File pasta) {
        File meta = new File(pasta, "meta.json");
        if (!meta.isFile()) return null;
        try {
            JSONObject j = new JSONObject(texto(meta));
            String soname = j.optString("libraryName", "");
            // libraryName is resolved inside the folder itself. If it is empty or names a missing
            // file, the folder is rejected.
            if (soname.isEmpty() || !new File(pasta, soname).isFile()) {
                Log.w(TAG, "driver em " + pasta + " sem o .so que o meta.json anuncia");
                return null;
            }
            return new Driver(pasta.getName(),
                    j.optString("name", pasta.getName()),
                    j.optString("description", ""),
                    soname, pasta);
        } catch (Exception e) {
            Log.w(TAG, "meta.json ilegível em " + pasta, e);
            return null;
        }
    }

    private static String texto(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The whole file is read into memory and decoded as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Extrai um ZIP em streaming numa pasta temporária, VALIDA que ele traz um
     * driver de verdade, e só então o promove. Se estiver corrompido ou
     * sem o {@code meta.json}, a pasta temporária é apagada e os drivers já instalados
     * não são tocados.
     */
    static Driver instalar(Context c, InputStream zipFonte, String idPreferido) {
        // The folder id is the slug of the preferred name. Installing again from the same source
        // or file name replaces the earlier folder.
        File destino = new File(instalados(c), slug(idPreferido));
        // The temporary folder sits beside the destination, so the final renameTo stays inside one
        // directory.
        File temp = new File(instalados(c), ".tmp-" + System.currentTimeMillis());
        temp.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(zipFonte)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // Achata tudo para a raiz: só o nome do arquivo, sem as pastas do zip.
                String nome = new File(e.getName()).getName();
                if (nome.isEmpty()) continue;
                try (OutputStream saida = new FileOutputStream(new File(temp, nome))) {
                    byte[] buf = new byte[1 << 16];
                    // The read returns -1 at the end of each entry, which stops the copy before
                    // the next entry starts.
                    for (int n; (n = zip.read(buf)) > 0; ) saida.write(buf, 0, n);
                }
            }
        } catch (IOException ex) {
            Log.w(TAG, "não deu para extrair o driver", ex);
            apagar(temp);
            return null;
        }
        // Sem meta.json válido ou sem a lib que ele anuncia, o ZIP é descartado.
        if (ler(temp) == null) {
            apagar(temp);
            return null;
        }
        // renameTo does not replace a folder that already holds files, so the old folder with this
        // id goes first. This runs only after the new ZIP has passed validation.
        apagar(destino);
        if (!temp.renameTo(destino)) {
            apagar(temp);
            return null;
        }
        // The driver is read again from the final folder, so Driver.pasta points at destino and
        // not at the temporary folder.
        return ler(destino);
    }

    /** Baixa e instala uma {@link Fonte}. Bloqueia: tem que estar numa thread de fundo. */
    static Driver baixar(Context c, Fonte fonte) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(fonte.url).openConnection();
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(20000);
            con.setReadTimeout(60000);
            // Redirects are followed first, so the status checked here belongs to the final
            // response. Anything outside 2xx returns null.
            if (con.getResponseCode() / 100 != 2) {
                Log.w(TAG, "download de " + fonte.url + " respondeu " + con.getResponseCode());
                return null;
            }
            try (InputStream in = con.getInputStream()) {
                return instalar(c, in, fonte.nome);
            }
        } catch (Exception e) {
            Log.w(TAG, "não deu para baixar " + fonte.url, e);
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Instala um ZIP escolhido pelo usuário (o seletor de arquivos). */
    static Driver importar(Context c, Uri uri) {
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            // The last segment of a content Uri is not always a file name. It only seeds the slug,
            // and null becomes "driver".
            String nome = uri.getLastPathSegment();
            return instalar(c, in, nome == null ? "driver" : nome);
        } catch (Exception e) {
            Log.w(TAG, "não deu para importar " + uri, e);
            return null;
        }
    }

    /** Remove um driver. */
    static void remover(Context c, Driver drv) {
        apagar(drv.pasta);
    }

    /**
     * Folders are deleted depth first. A null or missing file does nothing, and failed deletes are
     * ignored.
     */
    private static void apagar(File f) {
        if (f == null || !f.exists()) return;
        File[] filhos = f.listFiles();
        if (filhos != null) for (File x : filhos) apagar(x);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** Vira um nome de pasta seguro a partir do nome da fonte/arquivo. */
    private static String slug(String nome) {
        // Example: "Turnip 26.0 — Adreno 8xx" becomes "turnip-26.0-adreno-8xx". A name made only
        // of symbols, or null, falls back to "driver".
        String s = (nome == null ? "driver" : nome)
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\.zip$", "")
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "driver" : s;
    }
}
