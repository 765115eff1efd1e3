/*
 * Drives the settings dialog that the launcher's settings row opens. The tests switch section
 * tabs, change controls and read the values back through Preferencias, then close with done and
 * compare the strikers.ini written in the home folder. Each test builds a fresh launcher. menu()
 * taps the row and returns the newest dialog's decor view, which every later lookup searches. The
 * Preferencias is made on the same activity, so it reads the values the dialog stores.
 */
package io.github.quararia.strikers;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MenuConfigTest {
    private Activity tela;
    private Preferencias prefs;
    private File ini;

    @Before public void abrir() {
        Hospedeiro.prepararArmazenamento();
        tela = Robolectric.buildActivity(SetupActivity.class).setup().get();
        prefs = new Preferencias(tela);
        // The ini sits in the home folder that StrikersHome reports for this activity; the done
        // test compares its whole text.
        ini = new File(StrikersHome.homeDir(tela), "strikers.ini");
    }

    private View menu() {
        Hospedeiro.clicar(tela.getWindow().getDecorView(), tela.getString(R.string.settings));
        // getLatestDialog is read right after the tap has been idled, so it is the dialog just
        // opened.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The control at the right of, or under, a row's title. */
    private static View controleDe(View menu, String titulo) {
        View nome = Hospedeiro.procurar(menu, titulo);
        // Assumes the title's parent row holds the title at index 0 and its control at index 1.
        ViewGroup linha = (ViewGroup) nome.getParent();
        return linha.getChildAt(1);
    }

    private static void tocar(View v, int acao, float x) {
        // A single-pointer event at (x, 1); the controls tested here react to a lone down or up
        // with no move between.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, x, 1, 0));
    }

    @Test public void cadaAbaMostraSuaSecaoEGuardaOsValores() {
        View menu = menu();
        // A down at the left edge (x = 0) of the opacity control stores 25.
        tocar(controleDe(menu, tela.getString(R.string.opacity)), MotionEvent.ACTION_DOWN, 0);
        assertEquals(25, prefs.numero(Preferencias.OPACIDADE));
        tocar(controleDe(menu, tela.getString(R.string.right_stick)), MotionEvent.ACTION_UP, 0);
        assertTrue(prefs.ligado(Preferencias.CSTICK));

        Hospedeiro.clicar(menu, tela.getString(R.string.sec_video));
        Hospedeiro.clicar(menu, tela.getString(R.string.res_internal));
        // Item 2 of the resolution list stores 720, and the row then shows "720" as its value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(720, prefs.numero(Preferencias.RES_LINHAS));
        assertNotNull(Hospedeiro.procurar(menu, "720"));

        Hospedeiro.clicar(menu, tela.getString(R.string.sec_game));
        assertNotNull(Hospedeiro.procurar(menu, tela.getString(R.string.unlock_all)));
        tocar(controleDe(menu, tela.getString(R.string.hud)), MotionEvent.ACTION_UP, 0);
        assertTrue(prefs.ligado(Preferencias.HUD));

        Hospedeiro.clicar(menu, tela.getString(R.string.sec_about));
        assertNotNull(Hospedeiro.procurar(menu, tela.getString(R.string.game_folder)));
        // Under About the opacity row is not found, so only the chosen tab's section is shown.
        assertEquals(null, Hospedeiro.procurar(menu, tela.getString(R.string.opacity)));
    }

    @Test public void fecharGravaAsChavesDoMenuEMantemORestoDoIni() throws Exception {
        // The file has a prose line with an equals sign, known keys, a user key, a key commented
        // with ';', and fps_limit twice.
        Files.writeString(ini.toPath(), "# a note = prose, not a key\n"
                + "backend = opengl\nfps_limit = 30\ncustom = 7\n;MSAA = 4\nfps_limit = 45\n");
        prefs.definir(Preferencias.RES_LINHAS, 720);
        prefs.definir(Preferencias.ESTICAR, 0);
        prefs.definir(Preferencias.PROPORCAO, 2);
        prefs.ligar(Preferencias.VSYNC, true);

        View menu = menu();
        Hospedeiro.clicar(menu, tela.getString(R.string.done));
        // Known keys are rewritten in place, and ";MSAA = 4" becomes "msaa = 1". The second
        // fps_limit is commented out, while the prose line and custom stay. Keys missing from the
        // file are appended after a marker line, and the unset ones are written commented with no
        // value.
        assertEquals("# a note = prose, not a key\n"
                + "backend = vulkan\nfps_limit = 0\ncustom = 7\nmsaa = 1\n#fps_limit = 45\n"
                + "\n# Escrito pelo menu de configurações do aplicativo.\n"
                + "res_scale = 1.607\naniso = 16\nvsync = 1\nwiden = fit\naspect = 4:3\n"
                + "#unlock_all =\n#region =\n#language =\n#overlay =\n",
                Files.readString(ini.toPath()));
    }

    @Test public void seOIniNaoPodeSerGravadoAvisa() {
        // A directory at the ini's path makes the write fail, and closing must then show the
        // ini_write_failed toast.
        assertTrue(ini.mkdirs());
        Hospedeiro.clicar(menu(), tela.getString(R.string.done));
        assertEquals(tela.getString(R.string.ini_write_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test public void sobreMostraODriverEscolhidoEAPasta() throws Exception {
        View menu = menu();
        Hospedeiro.clicar(menu, tela.getString(R.string.sec_about));
        assertNotNull(Hospedeiro.procurar(menu, tela.getString(R.string.driver_system)));
        assertNotNull(Hospedeiro.procurar(menu, StrikersHome.homeDir(tela).getAbsolutePath()));
        // Dismissed so the next menu() opens a new dialog, which reads the driver chosen below.
        ShadowDialog.getLatestDialog().dismiss();

        Hospedeiro.instalarDriver(tela, "turnip", "Turnip Test");
        // The choice is stored by driver id; About must show the name from that driver's
        // meta.json.
        prefs.definirTexto(Preferencias.DRIVER, "turnip");
        menu = menu();
        Hospedeiro.clicar(menu, tela.getString(R.string.sec_about));
        assertNotNull(Hospedeiro.procurar(menu, "Turnip Test"));
    }
}
