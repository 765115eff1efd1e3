/*
 * Shared helpers for the Robolectric tests. They name a shared storage folder, take the all-files
 * access away, and find shown texts and tap targets in a view tree. They also pump the main looper
 * while work on other threads finishes, and build driver zips and installed driver folders. Every
 * view lookup goes through visiveis, so textos, procurar, alvo and clicar all agree on what the
 * screen shows. The tests call prepararArmazenamento before they build any activity.
 */
package io.github.quararia.strikers;

import android.app.AppOpsManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: the device's shared storage, reading a screen, driver packages. */
final class Hospedeiro {
    private Hospedeiro() {}

    /** Robolectric has no shared storage until one is named. */
    static void prepararArmazenamento() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /** Takes the all-files access away from the app. */
    static void semAcesso(Context c) {
        // MODE_ERRORED is set for this app's uid and package, so the shadow AppOpsManager reports
        // the all-files access as denied. The launcher only notices after a pause and resume (see
        // SetupActivityTest).
        shadowOf(c.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, c.getApplicationInfo().uid,
                c.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** The text views a screen shows, in order. */
    private static List<TextView> visiveis(View v, List<TextView> saida) {
        // A view that is not VISIBLE hides its whole subtree, so the walk returns here and does
        // not descend into its children.
        if (v.getVisibility() != View.VISIBLE) return saida;
        // Text views with empty text are left out, so blank labels never count as shown text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) saida.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited in index order after their parent, so "in order" means
            // depth-first: a parent before its children, earlier siblings first.
            for (int i = 0; i < g.getChildCount(); i++) visiveis(g.getChildAt(i), saida);
        }
        return saida;
    }

    /** The texts a screen shows, in order. */
    static List<String> textos(View v) {
        return visiveis(v, new ArrayList<>()).stream().map(t -> t.getText().toString()).toList();
    }

    /** The shown view whose text is exactly this, or null. */
    static TextView procurar(View v, String texto) {
        // The match is exact, and the first view in walk order wins when two views show the same
        // text. It returns null rather than throwing, so tests can assert that a text is absent.
        return visiveis(v, new ArrayList<>()).stream()
                .filter(t -> texto.equals(t.getText().toString())).findFirst().orElse(null);
    }

    /** The row or button that holds this text, as a finger finds it. */
    static View alvo(View raiz, String texto) {
        View v = procurar(raiz, texto);
        // Climbs from the label to the nearest ancestor with a click listener, the way a tap on a
        // row's text lands on the row. It stops at the first view whose parent is not a View, and
        // returns null when the text is not found.
        while (v != null && !v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    static void clicar(View raiz, String texto) {
        View v = alvo(raiz, texto);
        // performClick returns false when no listener ran, so a text with nothing clickable above
        // it fails here instead of passing silently.
        assertTrue("nothing to tap holds " + texto, v != null && v.performClick());
        // Runs whatever the click posted to the main thread (dialogs, toasts, recreation) before
        // the caller looks at the screen.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // At most 500 rounds of a 10 ms real sleep plus 10 ms of looper time, about five seconds.
        // The sleep lets other threads progress, and the idle delivers what they posted to the
        // main thread.
        for (int i = 0; i < 500 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // A condition still false after the last round fails as an assertion.
        assertTrue(condicao.getAsBoolean());
    }

    /** A driver package as users hand it in: pairs of entry name and content. */
    static File zip(File arquivo, String... entradas) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(arquivo))) {
            // Arguments come in pairs: index i is the entry name and i + 1 its content. For
            // example, zip(f, "meta.json", json, "lib.so", "ELF") writes two entries. An odd count
            // throws on the last name.
            for (int i = 0; i < entradas.length; i += 2) {
                z.putNextEntry(new ZipEntry(entradas[i]));
                z.write(entradas[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The same file is returned, so a call can be passed straight to another call.
        return arquivo;
    }

    /**
     * The text of a driver's meta.json: its name, a fixed description "test", and the library file
     * it loads.
     */
    static String meta(String nome, String biblioteca) {
        return "{\"name\": \"" + nome + "\", \"description\": \"test\", \"libraryName\": \""
                + biblioteca + "\"}";
    }

    /** An installed driver, as an import leaves it. */
    static void instalarDriver(Context c, String id, String nome) throws IOException {
        // The folder is files/drivers/<id>. The mkdirs result is asserted, so a folder that
        // already exists fails the test.
        File pasta = new File(c.getFilesDir(), "drivers/" + id);
        assertTrue(pasta.mkdirs());
        Files.writeString(new File(pasta, "meta.json").toPath(), meta(nome, "libvulkan_test.so"));
        // The library file that meta.json names is written next to it, so the folder holds both
        // files the driver screen and the game look for.
        Files.writeString(new File(pasta, "libvulkan_test.so").toPath(), "ELF");
    }
}
