/*
 * Builds, in code, a full-screen scrolling screen that lists the system driver and each installed
 * Vulkan driver, with a check mark on the chosen one, followed by rows to import a ZIP or download
 * from each source. The choice is the id stored under Preferencias.DRIVER, where an empty string
 * means the system driver. Every tap, long press or finished install writes that value and then
 * calls recarregar, which empties and rebuilds the list. Imports and downloads run on worker
 * threads and hand their result back through the main-looper Handler, because only the UI thread
 * may touch the views.
 */
package io.github.quararia.strikers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Where a custom Vulkan driver is chosen, imported from a ZIP, downloaded or removed.
 * The choice is stored in the preferences and applied at the next startup.
 */
public class TelaDrivers extends Activity {
    /**
     * Request code matched in onActivityResult, so only the picker started by escolherZip is
     * handled there.
     */
    private static final int PEDIDO_ZIP = 4001;

    /**
     * Worker threads post their results through this handler, so concluir and recarregar always
     * run on the UI thread.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    private Preferencias prefs;
    /**
     * Created in montar and refilled by recarregar, so montar must run before the first onResume.
     */
    private LinearLayout lista;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Idiomas.envolver(base));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = new Preferencias(this);
        // The list starts empty here; onResume fills it through recarregar.
        setContentView(montar());
        // Called again in onResume so the bars are hidden once more each time the screen comes
        // back to the front.
        semBarras();
    }

    private View montar() {
        LinearLayout conteudo = new LinearLayout(this);
        conteudo.setOrientation(LinearLayout.VERTICAL);
        conteudo.setPadding(Vitrine.dp(this, 16), Vitrine.dp(this, 28),
                            Vitrine.dp(this, 16), Vitrine.dp(this, 36));

        TextView titulo = new TextView(this);
        titulo.setText(R.string.video_driver);
        titulo.setTextColor(Vitrine.TEXTO);
        titulo.setTextSize(26f);
        titulo.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        titulo.setPadding(Vitrine.dp(this, 16), 0, 0, 0);
        conteudo.addView(titulo);

        TextView texto = new TextView(this);
        texto.setText(R.string.drivers_intro);
        texto.setTextColor(Vitrine.TEXTO_2);
        texto.setTextSize(13f);
        texto.setPadding(Vitrine.dp(this, 16), Vitrine.dp(this, 8),
                         Vitrine.dp(this, 16), 0);
        conteudo.addView(texto);

        // Preenchida de novo a cada onResume, em recarregar().
        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        conteudo.addView(lista, largura());

        TextView concluir = Vitrine.botao(this, getString(R.string.done), Vitrine.AZUL, true);
        concluir.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(Vitrine.dp(this, 180),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBtn.gravity = Gravity.CENTER_HORIZONTAL;
        lpBtn.topMargin = Vitrine.dp(this, 24);
        conteudo.addView(concluir, lpBtn);

        ScrollView rolagem = new ScrollView(this);
        rolagem.addView(conteudo);

        FrameLayout raiz = new FrameLayout(this);
        raiz.addView(Vitrine.fundo(this));
        raiz.addView(rolagem, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The window draws under the bars and the cutout (see semBarras), so the scroll view pads
        // itself by those insets to keep content visible. From Android 11 the typed API also
        // covers the cutout; earlier versions use the system-window insets. The insets are
        // returned unchanged so other views still receive them.
        rolagem.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets b = insets.getInsets(WindowInsets.Type.systemBars()
                                          | WindowInsets.Type.displayCutout());
                v.setPadding(b.left, b.top, b.right, b.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                             insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        return raiz;
    }

    private LinearLayout.LayoutParams largura() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = Vitrine.dp(this, 4);
        return lp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        semBarras();
        // Rebuilding on every resume picks up drivers that were added or removed while the screen
        // was away.
        recarregar();
    }

    private void recarregar() {
        lista.removeAllViews();

        // O driver escolhido: o do sistema ou um dos instalados.
        lista.addView(Vitrine.secao(this, getString(R.string.sec_inuse)));
        LinearLayout card = Vitrine.painel(this);
        String escolhido = prefs.texto(Preferencias.DRIVER);
        // The system row carries the empty id, so a tap on it stores "" and its check shows
        // exactly when no driver is chosen.
        card.addView(linhaDriver(getString(R.string.driver_system),
                                 getString(R.string.driver_system_sub),
                                 "", escolhido.isEmpty(), null));
        List<Drivers.Driver> instalados = Drivers.lista(this);
        for (Drivers.Driver d : instalados) {
            card.addView(Vitrine.separador(this));
            // A row is checked only when its id equals the stored value. If the stored id matches
            // no installed driver, no row is checked, not even the system one.
            card.addView(linhaDriver(d.nome, d.descricao, d.id,
                                     d.id.equals(escolhido), d));
        }
        lista.addView(card, largura());
        // The restart note appears only when at least one driver is installed, since only then is
        // there a choice to apply.
        if (!instalados.isEmpty()) {
            nota(getString(R.string.drivers_restart_note));
        }

        // Adicionar.
        lista.addView(Vitrine.secao(this, getString(R.string.sec_add)));
        LinearLayout add = Vitrine.painel(this);

        LinearLayout zip = Vitrine.linha(this, getString(R.string.import_zip),
                                         getString(R.string.import_zip_sub), seta());
        zip.setClickable(true);
        zip.setOnClickListener(v -> escolherZip());
        add.addView(zip);

        for (Drivers.Fonte f : Drivers.fontes(this)) {
            add.addView(Vitrine.separador(this));
            LinearLayout l = Vitrine.linha(this, f.nome, f.descricao + "\n" + f.url, seta());
            l.setClickable(true);
            // Each row's lambda captures its own source, so a tap downloads that source only.
            l.setOnClickListener(v -> baixar(f));
            add.addView(l);
        }
        lista.addView(add, largura());

        // O aviso sobre baixar drivers fica logo abaixo das fontes.
        nota(getString(R.string.drivers_download_note));
    }

    private void nota(String texto) {
        TextView t = new TextView(this);
        t.setText(texto);
        t.setTextColor(Vitrine.TEXTO_3);
        t.setTextSize(11f);
        t.setPadding(Vitrine.dp(this, 16), Vitrine.dp(this, 8),
                     Vitrine.dp(this, 16), 0);
        lista.addView(t);
    }

    private TextView seta() {
        TextView t = new TextView(this);
        t.setText("›");
        t.setTextColor(Vitrine.TEXTO_3);
        t.setTextSize(22f);
        return t;
    }

    private View linhaDriver(String nome, String desc, String id, boolean escolhido,
                             Drivers.Driver instalado) {
        TextView marca = new TextView(this);
        marca.setText(escolhido ? "✓" : "");
        marca.setTextColor(Vitrine.AZUL);
        marca.setTextSize(18f);
        LinearLayout l = Vitrine.linha(this, nome, desc, marca);
        l.setClickable(true);
        l.setOnClickListener(v -> {
            // Choosing only stores the id; StrikersHome.prepararDriver reads it when the game next
            // starts.
            prefs.definirTexto(Preferencias.DRIVER, id);
            recarregar();
        });
        // Um toque longo remove um driver instalado.
        if (instalado != null) {
            l.setOnLongClickListener(v -> {
                Drivers.remover(this, instalado);
                // Só tira a escolha se foi desta que ela era.
                if (id.equals(prefs.texto(Preferencias.DRIVER))) {
                    prefs.definirTexto(Preferencias.DRIVER, "");
                }
                Toast.makeText(this, R.string.driver_removed, Toast.LENGTH_SHORT).show();
                recarregar();
                // Returning true consumes the long press, so the click listener does not also fire
                // and reselect the driver just removed.
                return true;
            });
        }
        return l;
    }

    private void escolherZip() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // Qualquer tipo: o ZIP nem sempre vem com um tipo MIME de ZIP.
        pick.setType("*/*");
        try {
            startActivityForResult(pick, PEDIDO_ZIP);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_file_picker, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent dados) {
        super.onActivityResult(pedido, resultado, dados);
        // A cancelled pick, another request code or a result without data is ignored.
        if (pedido != PEDIDO_ZIP || resultado != RESULT_OK || dados == null) return;
        Uri uri = dados.getData();
        if (uri == null) return;
        Toast.makeText(this, R.string.installing, Toast.LENGTH_SHORT).show();
        // The import runs off the UI thread; a null driver means failure, and concluir reports it
        // after the post.
        new Thread(() -> {
            Drivers.Driver d = Drivers.importar(this, uri);
            principal.post(() -> concluir(d));
        }, "importar-driver").start();
    }

    private void baixar(Drivers.Fonte f) {
        Toast.makeText(this, getString(R.string.downloading, f.nome),
                       Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            Drivers.Driver d = Drivers.baixar(this, f);
            principal.post(() -> concluir(d));
        }, "baixar-driver").start();
    }

    /**
     * On null the stored choice is left untouched and only the failure toast is shown.
     */
    private void concluir(Drivers.Driver d) {
        if (d == null) {
            Toast.makeText(this, R.string.driver_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Instalar já escolhe o driver.
        prefs.definirTexto(Preferencias.DRIVER, d.id);
        Toast.makeText(this, getString(R.string.driver_installed, d.nome),
                       Toast.LENGTH_LONG).show();
        recarregar();
    }

    /** Tela cheia: esconde as barras do sistema e desenha também sob o entalhe. */
    private void semBarras() {
        // Below Android 11 the bars are not hidden here; only the cutout mode below is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        // Short-edges mode lets the window extend into the cutout area, which the inset padding in
        // montar then keeps clear of content.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
