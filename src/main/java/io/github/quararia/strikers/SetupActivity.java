/*
 * Builds the landscape launch screen entirely in code: a left column with the title, the play
 * button and a notice, and a scrolling right column of cards for game-data status, app settings,
 * video driver and language. onCreate builds the views once and keeps the text views that
 * atualizar refreshes on every onResume from StrikersHome and Preferencias. Because of that,
 * coming back from the all-files settings or another screen updates the status and button state.
 * Play stays disabled until StrikersHome describes game data, and then starts StrikersActivity. A
 * language choice is stored and applied by recreating the activity.
 */
package io.github.quararia.strikers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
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

/** Tela de entrada: dados do jogo, configuracoes do app e botao de jogar. */
public class SetupActivity extends Activity {
    /**
     * Static rather than per instance because recreate() and rotation build a new SetupActivity,
     * and an instance field would replay the flag each time.
     */
    private static boolean jaSaudou = false;  // a bandeira rola so no 1o launch do processo
    /**
     * Assigned in montar and read by atualizar, so montar must run first; onCreate always precedes
     * onResume, which keeps that order.
     */
    private TextView estado, caminho, permissao, jogar, idioma;
    private Preferencias prefs;

    @Override protected void attachBaseContext(Context base) {
        // Wrapping here, before onCreate, means every getString in montar already resolves in the
        // stored language.
        super.attachBaseContext(Idiomas.envolver(base));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        prefs = new Preferencias(this);
        // The content view must be set before saudar, which adds the flag to the same content
        // FrameLayout so it stacks above the montar tree.
        setContentView(montar());
        semBarras();
        saudar();
    }

    /** Bandeira descendo por cima, uma vez por execucao; some sozinha ao terminar. */
    private void saudar() {
        if (jaSaudou) return;
        jaSaudou = true;
        // The content FrameLayout holds the tree from montar; a child added later draws on top of
        // it.
        FrameLayout raiz = getWindow().getDecorView()
                .findViewById(android.R.id.content);
        // A one-element array lets the callback refer to the Bandeira being constructed, since a
        // local variable cannot be read inside its own initializer.
        final Bandeira[] b = new Bandeira[1];
        b[0] = new Bandeira(this, () -> {
            // The null and parent checks make the callback a no-op if it fires before the
            // assignment or after the view was already removed.
            if (b[0] != null && b[0].getParent() != null) raiz.removeView(b[0]);
        });
        // MATCH_PARENT both ways, so the flag covers the whole window.
        raiz.addView(b[0], new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns a FrameLayout with Vitrine.fundo behind a horizontal row. The row gives the brand
     * column and the card scroller zero width with weights 0.42 and 0.58, so on a 1000 px-wide
     * window they get 420 px and 580 px.
     */
    private View montar() {
        LinearLayout marca = new LinearLayout(this);      // nome, subtitulo e botao de jogar
        marca.setOrientation(LinearLayout.VERTICAL);
        marca.setGravity(Gravity.CENTER_VERTICAL);
        marca.setPadding(Vitrine.dp(this, 34), Vitrine.dp(this, 28),
                Vitrine.dp(this, 16), Vitrine.dp(this, 28));

        LinearLayout col = new LinearLayout(this);        // cartoes
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Vitrine.dp(this, 8), Vitrine.dp(this, 28),
                Vitrine.dp(this, 28), Vitrine.dp(this, 28));

        TextView nome = new TextView(this);
        nome.setText(R.string.app_name);
        nome.setTextColor(Vitrine.TEXTO);
        nome.setTextSize(26f);
        nome.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        nome.setLineSpacing(0, 0.95f);
        marca.addView(nome);

        TextView sub = new TextView(this);
        sub.setText(R.string.app_subtitle);
        sub.setTextColor(Vitrine.TEXTO_2);
        sub.setTextSize(13f);
        sub.setPadding(0, Vitrine.dp(this, 4), 0, 0);
        marca.addView(sub);

        col.addView(Vitrine.secao(this, getString(R.string.sec_game_data)));
        LinearLayout cartaoDados = Vitrine.painel(this);
        estado = new TextView(this);
        estado.setTextColor(Vitrine.TEXTO);
        estado.setTextSize(13f);
        estado.setLineSpacing(Vitrine.dp(this, 3), 1f);
        estado.setPadding(Vitrine.dp(this, 20), Vitrine.dp(this, 16),
                Vitrine.dp(this, 20), Vitrine.dp(this, 8));
        // estado and caminho start empty; atualizar fills them on each resume.
        cartaoDados.addView(estado);

        caminho = new TextView(this);
        caminho.setTextColor(Vitrine.TEXTO_2);
        caminho.setTextSize(11f);
        caminho.setTypeface(Typeface.MONOSPACE);
        caminho.setPadding(Vitrine.dp(this, 20), 0,
                Vitrine.dp(this, 20), Vitrine.dp(this, 12));
        cartaoDados.addView(caminho);

        LinearLayout trilha = new LinearLayout(this);
        trilha.setOrientation(LinearLayout.HORIZONTAL);
        trilha.setPadding(Vitrine.dp(this, 16), 0, Vitrine.dp(this, 16), Vitrine.dp(this, 16));

        TextView copiar = Vitrine.botao(this, getString(R.string.copy_path),
                Vitrine.MATERIAL_ALT, false);
        copiar.setOnClickListener(v -> copiarCaminho());
        trilha.addView(copiar);

        // Its visibility is decided in atualizar, so it only shows while StrikersHome.naRaiz is
        // false.
        permissao = Vitrine.botao(this, getString(R.string.grant_all_files),
                Vitrine.MATERIAL_ALT, false);
        permissao.setOnClickListener(v -> pedirAcesso());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Vitrine.dp(this, 10);
        trilha.addView(permissao, lp);
        cartaoDados.addView(trilha);
        col.addView(cartaoDados, largura());

        col.addView(Vitrine.secao(this, getString(R.string.sec_app)));
        LinearLayout cartaoApp = Vitrine.painel(this);

        LinearLayout cfg = Vitrine.linha(this, getString(R.string.settings),
                getString(R.string.settings_sub), seta(this));
        cfg.setClickable(true);
        // Unlike the game screen, no reload callback is passed, because onResume refreshes this
        // screen anyway.
        cfg.setOnClickListener(v -> MenuConfig.abrir(this, prefs, null));
        cartaoApp.addView(cfg);

        cartaoApp.addView(Vitrine.separador(this));

        LinearLayout gpu = Vitrine.linha(this, getString(R.string.video_driver),
                getString(R.string.video_driver_sub), seta(this));
        gpu.setClickable(true);
        gpu.setOnClickListener(v -> startActivity(new Intent(this, TelaDrivers.class)));
        cartaoApp.addView(gpu);

        // idioma: linha propria com o nome corrente; toque abre a lista
        cartaoApp.addView(Vitrine.separador(this));
        // Passed to Vitrine.linha as the trailing view; its text is the current language name, set
        // in atualizar.
        idioma = new TextView(this);
        idioma.setTextColor(Vitrine.TEXTO_2);
        idioma.setTextSize(14f);
        LinearLayout lang = Vitrine.linha(this, getString(R.string.language),
                null, idioma);
        lang.setClickable(true);
        lang.setOnClickListener(v -> escolherIdioma());
        cartaoApp.addView(lang);
        col.addView(cartaoApp, largura());

        // Its enabled state and alpha come from atualizar, not from here.
        jogar = Vitrine.botao(this, getString(R.string.play), Vitrine.AZUL, true);
        jogar.setOnClickListener(v -> comecar());
        LinearLayout.LayoutParams jl = new LinearLayout.LayoutParams(Vitrine.dp(this, 180),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        jl.topMargin = Vitrine.dp(this, 28);
        marca.addView(jogar, jl);

        TextView aviso = new TextView(this);
        aviso.setText(R.string.no_assets_included);
        aviso.setTextColor(Vitrine.TEXTO_3);
        aviso.setTextSize(10f);
        aviso.setPadding(0, Vitrine.dp(this, 26), Vitrine.dp(this, 16), 0);
        aviso.setLineSpacing(Vitrine.dp(this, 2), 1f);
        marca.addView(aviso);

        ScrollView scroll = new ScrollView(this);          // so cartoes
        scroll.addView(col);
        scroll.setClipToPadding(false);

        LinearLayout conteudo = new LinearLayout(this);
        conteudo.setOrientation(LinearLayout.HORIZONTAL);
        conteudo.addView(marca, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.42f));
        conteudo.addView(scroll, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.58f));

        FrameLayout raiz = new FrameLayout(this);
        raiz.addView(Vitrine.fundo(this));
        raiz.addView(conteudo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return raiz;
    }

    /**
     * Builds a new params object on each call because one LayoutParams instance belongs to one
     * child; both cards get full width with 4 dp side margins.
     */
    private LinearLayout.LayoutParams largura() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = Vitrine.dp(this, 4);
        return lp;
    }

    private TextView seta(Context c) {
        TextView t = new TextView(c);
        // The single right-pointing angle quotation mark serves as a row chevron.
        t.setText("\u203A");
        t.setTextColor(Vitrine.TEXTO_3);
        t.setTextSize(22f);
        return t;
    }

    @Override protected void onResume() {
        super.onResume();
        semBarras();
        atualizar();
    }

    /**
     * Recomputes all dynamic text and state. With no data found and no root access, play is
     * disabled at 0.4 alpha, estado shows data_missing followed by need_all_files, and the
     * permission button is visible. With data found and root access, the second part is an empty
     * string, so only disc_found shows and the button is GONE. TextUtils.concat keeps any styling
     * from getText.
     */
    private void atualizar() {
        caminho.setText(StrikersHome.homeDir(this).getAbsolutePath());
        idioma.setText(Idiomas.nomeDe(this, prefs.texto(Preferencias.IDIOMA_APP)));
        String disco = StrikersHome.describeGameData(this);
        boolean ok = disco != null;
        boolean tudo = StrikersHome.naRaiz(this);
        jogar.setEnabled(ok);
        jogar.setAlpha(ok ? 1f : 0.4f);
        CharSequence texto = TextUtils.concat(
                ok ? getString(R.string.disc_found, disco) : getText(R.string.data_missing),
                tudo ? "" : getString(R.string.need_all_files, "Strikers"));
        estado.setText(texto);
        permissao.setVisibility(tudo ? View.GONE : View.VISIBLE);
    }

    /* muda o idioma do app; a escolha e aplicada pelo attachBaseContext ao recriar */
    private void escolherIdioma() {
        String atual = prefs.texto(Preferencias.IDIOMA_APP);
        // Stays at index 0 when the stored code matches no entry in CODIGOS, for example before
        // any choice was saved.
        int marcado = 0;
        for (int i = 0; i < Idiomas.CODIGOS.length; i++)
            if (Idiomas.CODIGOS[i].equals(atual)) marcado = i;
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.language)
                .setSingleChoiceItems(Idiomas.nomes(this), marcado, (di, which) -> {
                    di.dismiss();
                    // Picking the language already in use only closes the dialog and skips the
                    // needless recreate.
                    if (Idiomas.CODIGOS[which].equals(atual)) return;
                    prefs.definirTexto(Preferencias.IDIOMA_APP, Idiomas.CODIGOS[which]);
                    recreate();  // reaplica o contexto e redesenha tudo
                })
                .show();
    }

    private void comecar() {
        startActivity(new Intent(this, StrikersActivity.class));
    }

    private void pedirAcesso() {
        // Below Android 11 the button does nothing, since the all-files access settings screens
        // exist only from that version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            // If the per-package screen cannot be started, it falls back to the general all-files
            // access list, where the user picks the app.
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * Copies the same path that atualizar shows in caminho; the toast appears only when the
     * clipboard service is available.
     */
    private void copiarCaminho() {
        String texto = StrikersHome.homeDir(this).getAbsolutePath();
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("strikers", texto));
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On Android 11 and up, hides the status and navigation bars and lets a swipe reveal them
     * briefly. Content extends into short-edge display cutouts. It runs on create and on each
     * resume because the system can bring the bars back while the activity is away.
     */
    private void semBarras() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController control = getWindow().getInsetsController();
            if (control != null) {
                control.hide(WindowInsets.Type.systemBars());
                control.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
