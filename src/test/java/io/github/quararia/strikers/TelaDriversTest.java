/*
 * Tests the video driver screen and the Drivers class. The system driver is chosen by default. The
 * tests choose and remove an installed driver, import a zip through the document picker, reject
 * broken zips, and download from a local HTTP server. abrir builds a fresh TelaDrivers and a
 * Preferencias on it. marca reads a row's check mark, and ids lists the installed ids through
 * Drivers.lista. Imports finish off the main thread, so the tests wait for their toast with
 * Hospedeiro.esperar.
 */
package io.github.quararia.strikers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video-driver screen, opened from the launcher's row. */
@RunWith(RobolectricTestRunner.class)
public class TelaDriversTest {
    private Activity tela;
    private Preferencias prefs;

    @Before public void preparar() {
        Hospedeiro.prepararArmazenamento();
        // Toasts are reset so a toast left by an earlier test cannot satisfy a wait.
        ShadowToast.reset();
    }

    private View abrir() {
        ActivityController<TelaDrivers> c = Robolectric.buildActivity(TelaDrivers.class).setup();
        tela = c.get();
        prefs = new Preferencias(tela);
        return tela.getWindow().getDecorView();
    }

    /** The check mark at the right of a driver's row. */
    private static String marca(View raiz, String nome) {
        ViewGroup linha = (ViewGroup) Hospedeiro.procurar(raiz, nome).getParent();
        // The mark is child 1 of the row: "✓" for the chosen driver, empty for the others.
        return ((TextView) linha.getChildAt(1)).getText().toString();
    }

    private static List<String> ids(Context c) {
        return Drivers.lista(c).stream().map(d -> d.id).toList();
    }

    @Test public void oDoSistemaVemEscolhidoOToqueEscolheEOToqueLongoRemove() throws Exception {
        Hospedeiro.instalarDriver(RuntimeEnvironment.getApplication(), "turnip", "Turnip Test");
        View raiz = abrir();
        String sistema = tela.getString(R.string.driver_system);
        assertEquals("✓", marca(raiz, sistema));
        assertEquals("", marca(raiz, "Turnip Test"));

        Hospedeiro.clicar(raiz, "Turnip Test");
        assertEquals("turnip", prefs.texto(Preferencias.DRIVER));
        assertEquals("", marca(raiz, sistema));
        assertEquals("✓", marca(raiz, "Turnip Test"));

        // A long click removes the driver. The choice falls back to the system driver (stored as
        // ""), and the row, the folder and the id all go, with a toast.
        assertTrue(Hospedeiro.alvo(raiz, "Turnip Test").performLongClick());
        assertEquals("", prefs.texto(Preferencias.DRIVER));
        assertEquals("✓", marca(raiz, sistema));
        assertNull(Hospedeiro.procurar(raiz, "Turnip Test"));
        assertEquals(List.of(), ids(tela));
        assertEquals(tela.getString(R.string.driver_removed), ShadowToast.getTextOfLatestToast());
    }

    private void importar(View raiz, File zip) {
        Hospedeiro.clicar(raiz, tela.getString(R.string.import_zip));
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
        // Robolectric delivers the picker's result straight to the activity, here a file URI of
        // the zip.
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    }

    @Test public void importarUmZipInstalaEscolheELista() throws Exception {
        View raiz = abrir();
        File zip = Hospedeiro.zip(new File(tela.getCacheDir(), "Meu Driver.zip"),
                "pkg/meta.json", Hospedeiro.meta("Meu Driver", "libvulkan_meu.so"),
                "pkg/libvulkan_meu.so", "ELF");
        importar(raiz, zip);
        String pronto = tela.getString(R.string.driver_installed, "Meu Driver");
        Hospedeiro.esperar(() -> pronto.equals(ShadowToast.getTextOfLatestToast()));
        // The id comes from the name, so "Meu Driver" becomes "meu-driver". Files under a pkg/
        // subfolder in the zip are accepted.
        assertEquals("meu-driver", prefs.texto(Preferencias.DRIVER));
        assertEquals("✓", marca(raiz, "Meu Driver"));
        assertEquals(List.of("meu-driver"), ids(tela));
    }

    @Test public void umZipSemMetaOuSemABibliotecaERecusado() throws Exception {
        Hospedeiro.instalarDriver(RuntimeEnvironment.getApplication(), "turnip", "Turnip Test");
        View raiz = abrir();
        String falhou = tela.getString(R.string.driver_failed);
        // The first zip has a library but no meta.json. The second has a meta.json naming a
        // library it lacks. Neither may touch the installed turnip.
        File[] ruins = {
            Hospedeiro.zip(new File(tela.getCacheDir(), "turnip.zip"), "libvulkan_test.so", "ELF"),
            Hospedeiro.zip(new File(tela.getCacheDir(), "outro.zip"),
                    "meta.json", Hospedeiro.meta("Outro", "libvulkan_outro.so")),
        };
        for (File zip : ruins) {
            // Reset each round so the wait sees this zip's own failure toast.
            ShadowToast.reset();
            importar(raiz, zip);
            Hospedeiro.esperar(() -> falhou.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(List.of("turnip"), ids(tela));
            assertTrue(new File(tela.getFilesDir(), "drivers/turnip/meta.json").isFile());
            assertEquals("", prefs.texto(Preferencias.DRIVER));
        }
    }

    @Test public void baixarInstalaDeUmServidorERecusaUm404() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        byte[] pacote = Files.readAllBytes(Hospedeiro.zip(new File(c.getCacheDir(), "d.zip"),
                "meta.json", Hospedeiro.meta("Baixado", "libvulkan_b.so"), "libvulkan_b.so", "ELF").toPath());
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/d.zip", troca -> {
            troca.sendResponseHeaders(200, pacote.length);
            troca.getResponseBody().write(pacote);
            troca.close();
        });
        servidor.start();
        try {
            String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
            Drivers.Driver d = Drivers.baixar(c, new Drivers.Fonte("Local 1.0", "", base + "/d.zip"));
            // The id comes from the source's label ("Local 1.0" becomes "local-1.0"), while the
            // name comes from the package's meta.json.
            assertEquals("local-1.0", d.id);
            assertEquals("Baixado", d.nome);
            assertTrue(new File(d.pasta, "libvulkan_b.so").isFile());

            // No handler serves /nada.zip, so the server answers 404; baixar returns null and
            // installs nothing.
            assertNull(Drivers.baixar(c, new Drivers.Fonte("Nada", "", base + "/nada.zip")));
            assertEquals(List.of("local-1.0"), ids(c));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            servidor.stop(0);
        }
    }
}
