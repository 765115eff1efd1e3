/*
 * Tests the game activity: the home folder and driver prepared at start, the touch overlay's state
 * sent to the game library, the menu button, and the HUD counters. The state the game receives is
 * read from System.out. preparar redirects it into enviado, devolver restores the console after
 * each test, and ultimo returns the last line written. Overlay controls are located by reading
 * private fields through reflection. The touches are built as multi-pointer events and sent
 * straight to the overlay.
 */
package io.github.quararia.strikers;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dev.encounter.aurora.AuroraSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The game screen, as Play opens it. */
@RunWith(RobolectricTestRunner.class)
public class StrikersActivityTest {
    private final PrintStream console = System.out;
    /**
     * Auto-flush is on, so each printed line is in the buffer by the time ultimo reads it.
     */
    private final ByteArrayOutputStream enviado = new ByteArrayOutputStream();
    private ActivityController<StrikersActivity> controle;
    private StrikersActivity jogo;
    private OverlayView overlay;
    private HudView hud;

    @Before public void preparar() {
        Hospedeiro.prepararArmazenamento();
        System.setOut(new PrintStream(enviado, true));
    }

    @After public void devolver() {
        System.setOut(console);
    }

    private void jogar() {
        controle = Robolectric.buildActivity(StrikersActivity.class).setup();
        jogo = controle.get();
        ViewGroup conteudo = jogo.findViewById(android.R.id.content);
        // The content view's children are the game surface at 0, the overlay at 1 and the HUD at
        // 2; the first test asserts there are exactly three.
        overlay = (OverlayView) conteudo.getChildAt(1);
        hud = (HudView) conteudo.getChildAt(2);
    }

    /** The last state the native game library received. */
    private String ultimo() {
        String[] linhas = enviado.toString().split("\n");
        // split drops trailing empty strings, so a final newline never makes the last element
        // empty; with no output at all this returns "".
        return linhas[linhas.length - 1];
    }

    private static Object campo(Object dono, String nome) throws Exception {
        Field f = dono.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        // getDeclaredField looks only in the object's own class, so a field inherited from a
        // superclass is not found.
        return f.get(dono);
    }

    /** Where a control of the overlay sits: by its label, or by its role when it has none. */
    private float[] onde(String qual) throws Exception {
        for (Object c : (List<?>) campo(overlay, "controlos")) {
            if (!qual.equals(campo(c, "rotulo")) && !qual.equals(campo(c, "papel").toString())) continue;
            android.graphics.RectF caixa = (android.graphics.RectF) campo(c, "caixa");
            // A control with a non-empty box returns its centre. Otherwise it is round and also
            // returns its radius, which the stick tests read as manche[2].
            if (!caixa.isEmpty()) return new float[] {caixa.centerX(), caixa.centerY()};
            return new float[] {(float) campo(c, "cx"), (float) campo(c, "cy"), (float) campo(c, "raio")};
        }
        throw new AssertionError("no control " + qual);
    }

    /** One touch event; the pointers' positions in order, the acting one by its index. */
    private void tocar(int acao, int indice, float[]... dedos) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[dedos.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[dedos.length];
        for (int i = 0; i < dedos.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the array position, so a finger keeps its id only while it stays
            // at the same index across events.
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = dedos[i][0];
            c[i].y = dedos[i][1];
        }
        // The acting pointer's index goes into the action's pointer-index bits. For example,
        // POINTER_DOWN with index 1 marks the second finger as the one going down.
        int a = acao | indice << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, dedos.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test public void jogarAbreOJogoComAHomePreparada() throws Exception {
        File disco = new File(Environment.getExternalStorageDirectory(), "Download/jogo.iso");
        assertTrue(disco.getParentFile().mkdirs() && disco.createNewFile());
        Hospedeiro.instalarDriver(RuntimeEnvironment.getApplication(), "turnip", "Turnip Test");
        new Preferencias(RuntimeEnvironment.getApplication()).definirTexto(Preferencias.DRIVER, "turnip");

        jogar();
        ViewGroup conteudo = jogo.findViewById(android.R.id.content);
        assertTrue(conteudo.getChildAt(0) instanceof AuroraSurface);
        // Exactly three children: the surface, the overlay and the HUD.
        assertEquals(3, conteudo.getChildCount());

        File home = StrikersHome.homeDir(jogo);
        File marcador = new File(home, "input-prompts/LICENSE-Kenney.txt");
        File ini = new File(home, "strikers.ini");
        assertTrue(marcador.isFile() && ini.isFile());
        // Staging is recorded as version 1 in the strikers-home preferences, and a second start
        // with that version copies nothing.
        assertEquals(1L, jogo.getSharedPreferences("strikers-home", 0).getLong("staged-assets-version", -1));
        String log = ShadowLog.getLogsForTag("strikers").stream().map(l -> l.msg)
                .collect(Collectors.joining("\n"));
        File driver = new File(jogo.getFilesDir(), "drivers/turnip");
        // The log must show the home, the disc found under Download, the driver folder with a
        // trailing slash, and the library named in its meta.json.
        for (String esperado : List.of("STRIKERS_HOME=" + home, "STRIKERS_DATA=" + disco,
                "STRIKERS_VK_DRIVER_DIR=" + driver + "/", "STRIKERS_VK_DRIVER=libvulkan_test.so")) {
            assertTrue(esperado, log.contains(esperado));
        }

        // A second start of the same version copies nothing and keeps the user's file.
        Files.writeString(marcador.toPath(), "edited");
        Files.writeString(ini.toPath(), "fps_limit = 120\n");
        jogar();
        assertEquals("edited", Files.readString(marcador.toPath()));
        assertEquals("fps_limit = 120\n", Files.readString(ini.toPath()));
    }

    @Test public void osControlesDeToqueMandamOEstadoAoJogo() throws Exception {
        jogar();
        overlay.setVisibility(View.GONE);
        // After one second of looper time, the hidden overlay is shown again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        float[] a = onde("A"), lt = onde("LT"), manche = onde("ANALOGICO");
        tocar(MotionEvent.ACTION_DOWN, 0, a);
        // By these asserts, holding A sets the first field to 1 and LT puts 255 in the sixth;
        // lifting each finger clears only its own field.
        assertEquals("toque 1 0 0 0 0 0 0", ultimo());
        tocar(MotionEvent.ACTION_POINTER_DOWN, 1, a, lt);
        assertEquals("toque 1 0 0 0 0 255 0", ultimo());
        tocar(MotionEvent.ACTION_POINTER_UP, 1, a, lt);
        assertEquals("toque 1 0 0 0 0 0 0", ultimo());
        tocar(MotionEvent.ACTION_UP, 0, a);
        assertEquals("toque 0 0 0 0 0 0 0", ultimo());

        float r = manche[2];
        tocar(MotionEvent.ACTION_DOWN, 0, manche);
        tocar(MotionEvent.ACTION_MOVE, 0, new float[] {manche[0] + r, manche[1]});
        // A deflection of one full radius to the right gives 32767 in the second field. A move to
        // 5% of the radius reads as 0, and one radius up gives -32767 in the third field.
        assertEquals("toque 0 32767 0 0 0 0 0", ultimo());
        tocar(MotionEvent.ACTION_MOVE, 0, new float[] {manche[0] + r * 0.05f, manche[1]});
        assertEquals("toque 0 0 0 0 0 0 0", ultimo());
        tocar(MotionEvent.ACTION_MOVE, 0, new float[] {manche[0], manche[1] - r});
        assertEquals("toque 0 0 -32767 0 0 0 0", ultimo());

        tocar(MotionEvent.ACTION_POINTER_DOWN, 1, manche, a);
        // Losing window focus while two fingers are down sends an all-zero state.
        jogo.onWindowFocusChanged(false);
        assertEquals("toque 0 0 0 0 0 0 0", ultimo());

        // Controls rebuilt under a deflected stick: lifting the finger leaves it centred.
        tocar(MotionEvent.ACTION_DOWN, 0, manche);
        tocar(MotionEvent.ACTION_MOVE, 0, new float[] {manche[0] + r, manche[1]});
        // recarregar rebuilds the controls mid-touch; the later up must still bring the stick back
        // to 0.
        overlay.recarregar(new Preferencias(jogo));
        tocar(MotionEvent.ACTION_UP, 0, manche);
        assertEquals("toque 0 0 0 0 0 0 0", ultimo());
    }

    @Test public void oBotaoDeMenuSoltaTudoEAbreAsConfiguracoes() throws Exception {
        jogar();
        float[] a = onde("A"), menu = onde("MENU");
        tocar(MotionEvent.ACTION_DOWN, 0, a);
        tocar(MotionEvent.ACTION_POINTER_DOWN, 1, a, menu);
        tocar(MotionEvent.ACTION_POINTER_UP, 1, a, menu);
        // Lifting MENU while A is still held releases everything (all zeros) and opens the
        // settings dialog.
        assertEquals("toque 0 0 0 0 0 0 0", ultimo());
        View tela = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // mancheC is null until the right stick is switched on in the dialog and done is tapped;
        // after that the overlay has it.
        assertEquals(null, campo(overlay, "mancheC"));
        View nome = Hospedeiro.procurar(tela, jogo.getString(R.string.right_stick));
        ((ViewGroup) nome.getParent()).getChildAt(1).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Hospedeiro.clicar(tela, jogo.getString(R.string.done));
        assertNotNull(campo(overlay, "mancheC"));
    }

    @Test public void oHudMostraOsContadoresDoJogoSoComOInterruptor() throws Exception {
        jogar();
        assertEquals(View.GONE, hud.getVisibility());
        new Preferencias(jogo).ligar(Preferencias.HUD, true);
        // The HUD switch is read again on resume, which makes the HUD visible.
        controle.pause().resume();
        assertEquals(View.VISIBLE, hud.getVisibility());

        // Two looper steps with a real sleep between them give the counters time to show values
        // instead of "--".
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        for (String coluna : List.of("fps", "quadro", "cpu")) {
            assertNotEquals(coluna, "--", campo(hud, coluna));
        }

        // A game library without the bridge.
        Field semPonte = Medidas.class.getDeclaredField("semPonte");
        semPonte.setAccessible(true);
        // semPonte is static, so it is set inside try and cleared in finally to keep later tests
        // unaffected.
        semPonte.setBoolean(null, true);
        try {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            for (String coluna : List.of("fps", "quadro", "cpu")) {
                assertEquals(coluna, "--", campo(hud, coluna));
            }
        } finally {
            semPonte.setBoolean(null, false);
        }
    }
}
