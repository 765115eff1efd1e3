/*
 * Tests the launcher activity. Play stays disabled until game data is in the home folder. The
 * tests also cover copying the home path, the all-files access prompt, the once-per-process
 * greeting flag, the rows that open settings and the driver screen, and switching the app
 * language. One controller holds the activity for each test. voltar pauses and resumes it, which
 * makes the screen check the folder and the access again. raiz always reads tela's decor view, so
 * tests that recreate the activity reassign tela from the controller first.
 */
package io.github.quararia.strikers;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private ActivityController<SetupActivity> controle;
    private Activity tela;

    @Before public void abrir() {
        Hospedeiro.prepararArmazenamento();
        controle = Robolectric.buildActivity(SetupActivity.class).setup();
        tela = controle.get();
    }

    private View raiz() { return tela.getWindow().getDecorView(); }

    private void voltar() {
        // This is a pause/resume cycle, not a rebuild, so views held across it, such as jogar,
        // stay the same objects.
        controle.pause().resume();
    }

    @Test public void semDadosJogarFicaDesligadoEComDadosAbreOJogo() throws Exception {
        View jogar = Hospedeiro.alvo(raiz(), tela.getString(R.string.play));
        assertNotNull(Hospedeiro.procurar(raiz(), tela.getString(R.string.data_missing)));
        assertFalse(jogar.isEnabled());
        // Disabled play is drawn at 0.4 alpha and goes back to 1 once data is found.
        assertEquals(0.4f, jogar.getAlpha(), 0f);

        File home = StrikersHome.homeDir(tela);
        File disco = new File(home, "jogo.iso");
        assertTrue(disco.createNewFile());
        voltar();
        // A disc image lying directly in home is reported by its own path.
        assertNotNull(Hospedeiro.procurar(raiz(), tela.getString(R.string.disc_found, disco.getPath())));

        // files/common.ini comes before a disc image.
        File files = new File(home, "files");
        assertTrue(files.mkdirs() && new File(files, "common.ini").createNewFile());
        voltar();
        assertNotNull(Hospedeiro.procurar(raiz(), tela.getString(R.string.disc_found, files.getPath())));
        assertTrue(jogar.isEnabled());
        assertEquals(1f, jogar.getAlpha(), 0f);

        Hospedeiro.clicar(raiz(), tela.getString(R.string.play));
        // Robolectric records the started intent instead of launching it; play must target
        // StrikersActivity.
        assertEquals(StrikersActivity.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * NATIVE graphics makes draw really rasterize. Two draws of the card must give identical
     * pixels, so nothing in its look changes from one frame to the next.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void oCartaoDeVidroSaiIgualACadaQuadro() {
        // The card is the parent of the data_missing text, which is shown because no data exists
        // yet.
        View cartao = (View) Hospedeiro.procurar(raiz(), tela.getString(R.string.data_missing)).getParent();
        Bitmap[] quadros = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            quadros[i] = Bitmap.createBitmap(cartao.getWidth(), cartao.getHeight(), Bitmap.Config.ARGB_8888);
            cartao.draw(new Canvas(quadros[i]));
        }
        assertTrue(quadros[0].sameAs(quadros[1]));
    }

    @Test public void copiarPoeAPastaNaAreaDeTransferencia() {
        Hospedeiro.clicar(raiz(), tela.getString(R.string.copy_path));
        ClipboardManager area = tela.getSystemService(ClipboardManager.class);
        assertEquals(StrikersHome.homeDir(tela).getAbsolutePath(),
                area.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(tela.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test public void semAcessoATodosOsArquivosOBotaoPedeAcesso() {
        // With access, the home is the public folder, and neither note nor button shows.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Strikers"),
                StrikersHome.homeDir(tela));
        assertNull(Hospedeiro.procurar(raiz(), tela.getString(R.string.grant_all_files)));

        Hospedeiro.semAcesso(tela);
        voltar();
        String nota = tela.getString(R.string.need_all_files, "Strikers");
        // The note only has to end with need_all_files filled with "Strikers"; the same view can
        // hold more text before it.
        assertTrue(Hospedeiro.textos(raiz()).stream().anyMatch(t -> t.endsWith(nota)));
        // Without access, the home falls back to the app's own external files folder.
        assertEquals(tela.getExternalFilesDir(null), StrikersHome.homeDir(tela));

        Hospedeiro.clicar(raiz(), tela.getString(R.string.grant_all_files));
        Intent pedido = shadowOf(tela).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pedido.getAction());
        // The settings request names this app by a package URI.
        assertEquals("package:io.github.quararia.strikers", pedido.getDataString());
    }

    @Test public void aBandeiraSaudaUmaVezPorProcessoESaiAoToque() throws Exception {
        // A new process: the flag has not greeted yet.
        Field saudou = SetupActivity.class.getDeclaredField("jaSaudou");
        saudou.setAccessible(true);
        // jaSaudou is a static field, and it is set to false here so the first activity below
        // shows the flag whatever ran before.
        saudou.setBoolean(null, false);

        Activity primeira = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ViewGroup conteudo = primeira.findViewById(android.R.id.content);
        // The flag is added as the last child of the content view, over the layout.
        View bandeira = conteudo.getChildAt(conteudo.getChildCount() - 1);
        assertTrue(bandeira instanceof Bandeira);

        Activity segunda = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ViewGroup outro = segunda.findViewById(android.R.id.content);
        // The second activity holds only its layout, so the greeting ran once.
        assertEquals(1, outro.getChildCount());

        bandeira.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Each step advances looper time by 50 ms and draws the flag once, so its exit can
        // progress either way. The flag must leave its parent within 40 steps, two seconds of
        // looper time.
        for (int i = 0; i < 40 && bandeira.getParent() != null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            bandeira.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        }
        assertNull(bandeira.getParent());
    }

    @Test public void asLinhasAbremAsConfiguracoesEODriver() {
        Hospedeiro.clicar(raiz(), tela.getString(R.string.settings));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Hospedeiro.procurar(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                tela.getString(R.string.sec_controls)));

        Hospedeiro.clicar(raiz(), tela.getString(R.string.video_driver));
        assertEquals(TelaDrivers.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void oIdiomaEscolhidoRecriaATelaNele() {
        Hospedeiro.clicar(raiz(), tela.getString(R.string.language));
        // Picking item 2 stores "pt-BR" and recreates the activity, so tela is fetched again from
        // the controller before any lookup.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        tela = controle.get();
        assertEquals("pt-BR", new Preferencias(tela).texto(Preferencias.IDIOMA_APP));
        assertNotNull(Hospedeiro.procurar(raiz(), "Jogar"));
        Hospedeiro.clicar(raiz(), "Configurações");
        assertNotNull(Hospedeiro.procurar(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Controles"));
        ShadowDialog.getLatestDialog().dismiss();

        // The current language again only closes the list.
        Hospedeiro.clicar(raiz(), "Idioma");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        // Picking the language already in use keeps the same activity instance, compared by
        // identity, and only closes the list.
        assertTrue(tela == controle.get());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Hospedeiro.clicar(raiz(), "Idioma");
        // Item 0 stores the empty string and brings the screen back to "Play".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        tela = controle.get();
        assertEquals("", new Preferencias(tela).texto(Preferencias.IDIOMA_APP));
        assertNotNull(Hospedeiro.procurar(raiz(), "Play"));
    }
}
