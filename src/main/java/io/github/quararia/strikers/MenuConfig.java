/*
 * Builds a full-screen settings dialog with a column of section tabs on the left and a scrollable
 * pane on the right. Each tab click stores the chosen index in shared state and rebuilds the pane
 * from scratch through conteudo. Every row control (switch, slider or choice list) writes to
 * Preferencias as soon as it changes, but nothing reaches the file until the dialog is dismissed.
 * On dismissal, Configuracao.gravar runs, a toast appears if it fails, and then the optional
 * callback fires. System bars are hidden when the dialog shows and again whenever it regains
 * focus, and the content is padded by the bar and cutout insets.
 */
package io.github.quararia.strikers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Tela de configurações em tela cheia. Escreve na Preferencias e grava o arquivo
 * quando fecha.
 */
final class MenuConfig {

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private MenuConfig() {
    }

    /** Avisado quando a tela de configurações fecha. */
    interface AoFechar {
        void fechou();
    }

    /**
     * The order of this array fixes the tab indices: positions 0 to 2 must match the cases in
     * conteudo's switch, and any index from 3 up falls to the About section.
     */
    private static String[] secoes(Context context) {
        return new String[] {
            context.getString(R.string.sec_controls),
            context.getString(R.string.sec_video),
            context.getString(R.string.sec_game),
            context.getString(R.string.sec_about),
        };
    }

    /** @param fechar chamado depois de a tela fechar e tentar gravar; pode ser null. */
    static void abrir(Context context, Preferencias preferencias, AoFechar fechar) {
        // Esconde as barras de novo sempre que a janela recupera o foco.
        Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar) {
            @Override
            public void onWindowFocusChanged(boolean temFoco) {
                super.onWindowFocusChanged(temFoco);
                // Focus comes back, for example, when a choice dialog opened by a row closes or
                // after bars shown by a swipe go away, so immersive mode is restored each time
                // rather than only once.
                if (temFoco) {
                    semBarras(getWindow());
                }
            }
        };
        // Android requires this call before setContentView, which happens further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout laterais = new LinearLayout(context);
        laterais.setOrientation(LinearLayout.VERTICAL);
        // Outer edges get 24dp and the inner edge only 8dp; together with the pane's 8dp left
        // padding, the gap between the columns is 16dp.
        laterais.setPadding(Vitrine.dp(context, 24), Vitrine.dp(context, 24),
                Vitrine.dp(context, 8), Vitrine.dp(context, 24));

        ScrollView secao = new ScrollView(context);
        secao.setPadding(Vitrine.dp(context, 8), Vitrine.dp(context, 24),
                Vitrine.dp(context, 24), Vitrine.dp(context, 24));
        // Turning off clipping lets scrolled content slide through the padding area instead of
        // being cut at its edge.
        secao.setClipToPadding(false);

        String[] nomes = secoes(context);
        TextView[] abas = new TextView[nomes.length];
        // A one-element array lets the tab lambdas change the selected index, which a plain
        // captured local would not allow; both the listeners and the refresh read this same cell.
        final int[] atual = {0};

        // The refresh is kept in an array so the tab listeners created in the loop below can call
        // it through the array they capture.
        Runnable[] atualizarAbas = new Runnable[1];
        atualizarAbas[0] = () -> {
            for (int i = 0; i < abas.length; i++) {
                // The selected flag drives the rounded highlight drawn in aba's onDraw, so
                // invalidate is needed for the highlight to appear or disappear.
                abas[i].setSelected(i == atual[0]);
                abas[i].setTextColor(i == atual[0] ? Vitrine.TEXTO : Vitrine.TEXTO_2);
                abas[i].invalidate();
            }
            // A ScrollView accepts only one direct child, so the old section must be removed
            // before the new one is added.
            secao.removeAllViews();
            // The section is rebuilt on every switch, so each control reads the current
            // Preferencias value, including changes made moments ago in another tab.
            secao.addView(conteudo(context, preferencias, atual[0], dialog));
            secao.scrollTo(0, 0);
        };

        TextView titulo = new TextView(context);
        titulo.setText(R.string.settings);
        titulo.setTextColor(Vitrine.TEXTO);
        titulo.setTextSize(22);
        titulo.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        titulo.setPadding(Vitrine.dp(context, 14), 0, 0, Vitrine.dp(context, 12));
        laterais.addView(titulo);

        for (int i = 0; i < nomes.length; i++) {
            // The lambda cannot capture the changing loop variable, so each tab gets its own final
            // copy of the index.
            final int indice = i;
            abas[i] = aba(context, nomes[i]);
            abas[i].setOnClickListener(view -> {
                atual[0] = indice;
                atualizarAbas[0].run();
            });
            laterais.addView(abas[i]);
        }

        TextView ok = Vitrine.botao(context, context.getString(R.string.done),
                Vitrine.AZUL, true);
        // Done only dismisses the dialog; saving happens in the dismiss listener, so closing the
        // dialog by any route also saves.
        ok.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams lpOk = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpOk.topMargin = Vitrine.dp(context, 20);
        laterais.addView(ok, lpOk);

        // This must run after the loop has filled abas, or the refresh would hit null entries; it
        // draws tab 0 and builds its section.
        atualizarAbas[0].run();

        LinearLayout janela = new LinearLayout(context);
        janela.setOrientation(LinearLayout.HORIZONTAL);
        // Zero widths with weights 0.28 and 0.72 split the horizontal space between the tabs and
        // the pane.
        janela.addView(laterais, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.28f));
        janela.addView(secao, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.72f));

        FrameLayout raiz = new FrameLayout(context);
        // The background is added first so it is drawn beneath the content.
        raiz.addView(Vitrine.fundo(context));
        raiz.addView(janela, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Insets are applied to janela rather than raiz, so the background stays under the bars
        // while the controls are pushed clear of them.
        recuarDoSistema(janela);

        dialog.setContentView(raiz);
        Window janelaWin = dialog.getWindow();
        if (janelaWin != null) {
            // An opaque black window and MATCH_PARENT size make the dialog cover the whole screen
            // rather than float.
            janelaWin.setBackgroundDrawable(new ColorDrawable(0xFF000000));
            janelaWin.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            semBarras(janelaWin);
            // A tela não apaga enquanto o menu está aberto.
            janelaWin.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // As mudanças vão para o arquivo quando a tela fecha.
        dialog.setOnDismissListener(fechado -> {
            // gravar returning false only produces the toast; the callback below still runs.
            if (!Configuracao.gravar(context, preferencias)) {
                Toast.makeText(context, R.string.ini_write_failed, Toast.LENGTH_LONG).show();
            }
            if (fechar != null) {
                fechar.fechou();
            }
        });

        dialog.show();
    }

    /** Esconde as barras do sistema em modo imersivo e ocupa o recorte da tela. */
    private static void semBarras(Window janela) {
        // Dialog.getWindow can return null, and callers pass its result straight in.
        if (janela == null) {
            return;
        }
        // API 30 and later use WindowInsetsController; older versions fall back to the system UI
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Letting the content draw under the bars is why recuarDoSistema has to pad the
            // content back out.
            janela.setDecorFitsSystemWindows(false);
            WindowInsetsController tela = janela.getInsetsController();
            if (tela != null) {
                tela.hide(WindowInsets.Type.systemBars());
                // Bars come back briefly when the user swipes and then hide again on their own.
                tela.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            janela.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // The cutout mode is set on the window's attributes object in place, for both API paths.
        janela.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /**
     * Recua o conteúdo das barras do sistema e dos recortes da tela.
     */
    private static void recuarDoSistema(View alvo) {
        // The listener runs on every insets dispatch, such as after a rotation; it replaces the
        // padding rather than adding to it, so repeated calls do not accumulate.
        alvo.setOnApplyWindowInsetsListener((view, insets) -> {
            int esquerda, cima, direita, baixo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The mask combines bars and display cutout, so each side receives the inset of
                // whichever of them reaches further on that side.
                Insets areas = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                esquerda = areas.left;
                cima = areas.top;
                direita = areas.right;
                baixo = areas.bottom;
            } else {
                // Before API 30 only the system window insets are read; the cutout is not queried
                // separately.
                esquerda = insets.getSystemWindowInsetLeft();
                cima = insets.getSystemWindowInsetTop();
                direita = insets.getSystemWindowInsetRight();
                baixo = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(esquerda, cima, direita, baixo);
            // The insets are returned unconsumed, so children still receive them.
            return insets;
        });
    }

    private static TextView aba(Context context, String texto) {
        TextView view = new TextView(context) {
            // The paint and rectangle are created once per tab and reused on every draw.
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF r = new RectF();

            @Override
            protected void onDraw(Canvas canvas) {
                // The highlight is a translucent white rounded rectangle with an 11dp radius,
                // drawn before super.onDraw so the text sits on top of it.
                if (isSelected()) {
                    r.set(0, 0, getWidth(), getHeight());
                    float raio = Vitrine.dp(getContext(), 11);
                    p.setColor(0x2EFFFFFF);
                    canvas.drawRoundRect(r, raio, raio, p);
                }
                super.onDraw(canvas);
            }
        };
        view.setText(texto);
        view.setTextSize(15);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(Vitrine.dp(context, 14), Vitrine.dp(context, 11),
                Vitrine.dp(context, 14), Vitrine.dp(context, 11));
        view.setClickable(true);
        // This keeps onDraw running for the custom highlight.
        view.setWillNotDraw(false);
        return view;
    }

    private static View conteudo(Context context, Preferencias preferencias, int secao, Dialog dialog) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The index comes from the tab array; 3, or any other value not listed, shows About.
        switch (secao) {
            case 0: controles(context, preferencias, layout); break;
            case 1: video(context, preferencias, layout); break;
            case 2: jogo(context, preferencias, layout); break;
            default: sobre(context, preferencias, layout); break;
        }
        return layout;
    }

    // -- Controles --

    private static void controles(Context context, Preferencias preferencias, LinearLayout layout) {
        // The sliders carry their own ranges: opacity 25 to 100, size 75 to 130 and dead zone 0 to
        // 35, all in percent.
        LinearLayout tela = Vitrine.painel(context);
        tela.addView(Vitrine.linhaLarga(context, context.getString(R.string.opacity), null,
                deslizante(context, preferencias, Preferencias.OPACIDADE, 25, 100, "%")));
        tela.addView(Vitrine.separador(context));
        tela.addView(Vitrine.linhaLarga(context, context.getString(R.string.size), null,
                deslizante(context, preferencias, Preferencias.TAMANHO, 75, 130, "%")));
        tela.addView(Vitrine.separador(context));
        tela.addView(Vitrine.linhaLarga(context, context.getString(R.string.deadzone),
                context.getString(R.string.deadzone_help),
                deslizante(context, preferencias, Preferencias.ZONA_MORTA, 0, 35, "%")));
        largo(context, layout, tela);

        LinearLayout grupo = Vitrine.painel(context);
        grupo.addView(Vitrine.linha(context, context.getString(R.string.dpad), null,
                interruptor(context, preferencias, Preferencias.DIRECIONAL)));
        grupo.addView(Vitrine.separador(context));
        grupo.addView(Vitrine.linha(context, context.getString(R.string.right_stick), null,
                interruptor(context, preferencias, Preferencias.CSTICK)));
        // The first panel is added flush and later ones get a 12dp top gap through margem.
        margem(context, layout, grupo);

        nota(context, layout, context.getString(R.string.controls_note));
    }

    // -- Video --

    private static void video(Context context, Preferencias preferencias, LinearLayout layout) {
        LinearLayout cartao = Vitrine.painel(context);
        // The labels and codes line up by position: Follow maps to 0, the res_original label to
        // 448, and the rest store the number they show.
        cartao.addView(escolha(context, preferencias, Preferencias.RES_LINHAS,
                context.getString(R.string.res_internal),
                new String[] {
                        context.getString(R.string.res_follow),
                        context.getString(R.string.res_original), "720", "1080", "1440", "2160",
                },
                new int[] { 0, 448, 720, 1080, 1440, 2160 },
                context.getString(R.string.res_help)));
        cartao.addView(Vitrine.separador(context));
        // Unlimited is stored as 0, and the other options store their frame rate.
        cartao.addView(escolha(context, preferencias, Preferencias.FPS_LIMIT,
                context.getString(R.string.fps_limit),
                new String[] { context.getString(R.string.fps_unlimited), "30", "60", "120" },
                new int[] { 0, 30, 60, 120 }, context.getString(R.string.fps_help)));
        cartao.addView(Vitrine.separador(context));
        cartao.addView(Vitrine.linha(context, context.getString(R.string.vsync),
                context.getString(R.string.vsync_help),
                interruptor(context, preferencias, Preferencias.VSYNC)));
        largo(context, layout, cartao);

        LinearLayout qualidade = Vitrine.painel(context);
        qualidade.addView(escolha(context, preferencias, Preferencias.PROPORCAO,
                context.getString(R.string.aspect),
                new String[] { context.getString(R.string.res_follow), "16:9", "4:3" },
                new int[] { 0, 1, 2 }, context.getString(R.string.aspect_help)));
        qualidade.addView(Vitrine.separador(context));
        qualidade.addView(escolha(context, preferencias, Preferencias.ESTICAR,
                context.getString(R.string.widen),
                new String[] { context.getString(R.string.widen_fit),
                        context.getString(R.string.widen_stretch) },
                new int[] { 0, 1 }, context.getString(R.string.widen_help)));
        qualidade.addView(Vitrine.separador(context));
        // Off is stored as 1, not 0, so a stored 0 matches no code, and nomeDe shows it as "0".
        qualidade.addView(escolha(context, preferencias, Preferencias.MSAA,
                context.getString(R.string.msaa),
                new String[] { context.getString(R.string.off), "4x" },
                new int[] { 1, 4 }, null));
        qualidade.addView(Vitrine.separador(context));
        qualidade.addView(escolha(context, preferencias, Preferencias.ANISO,
                context.getString(R.string.aniso),
                new String[] { "1x", "2x", "4x", "8x", "16x" },
                new int[] { 1, 2, 4, 8, 16 }, context.getString(R.string.aniso_help)));
        margem(context, layout, qualidade);

        nota(context, layout, context.getString(R.string.video_note));
    }

    // -- Jogo --

    private static void jogo(Context context, Preferencias preferencias, LinearLayout layout) {
        LinearLayout cartao = Vitrine.painel(context);
        cartao.addView(Vitrine.linha(context, context.getString(R.string.unlock_all),
                context.getString(R.string.unlock_all_help),
                interruptor(context, preferencias, Preferencias.DESBLOQUEAR)));
        cartao.addView(Vitrine.separador(context));
        cartao.addView(Vitrine.linha(context, context.getString(R.string.hud),
                context.getString(R.string.hud_help),
                interruptor(context, preferencias, Preferencias.HUD)));
        largo(context, layout, cartao);

        nota(context, layout, context.getString(R.string.game_note));
    }

    // -- Sobre --

    private static void sobre(Context context, Preferencias preferencias, LinearLayout layout) {
        LinearLayout cartao = Vitrine.painel(context);
        // The saved driver id is looked up, and when porId returns null the row shows the system
        // driver label instead.
        Drivers.Driver escolhido = Drivers.porId(context,
                preferencias.texto(Preferencias.DRIVER));
        cartao.addView(Vitrine.linha(context, context.getString(R.string.video_driver),
                escolhido != null ? escolhido.nome : context.getString(R.string.driver_system),
                null));
        cartao.addView(Vitrine.separador(context));
        cartao.addView(Vitrine.linha(context, context.getString(R.string.game_folder),
                StrikersHome.homeDir(context).getAbsolutePath(), null));
        largo(context, layout, cartao);

        nota(context, layout, context.getString(R.string.about_note));
    }

    /**
     * Adds the view at full width with no margin; context is not used.
     */
    private static void largo(Context context, LinearLayout layout, View view) {
        layout.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Same as largo, but with a 12dp top margin that separates stacked panels.
     */
    private static void margem(Context context, LinearLayout layout, View view) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Vitrine.dp(context, 12);
        layout.addView(view, lp);
    }

    private static void nota(Context context, LinearLayout layout, String texto) {
        TextView view = new TextView(context);
        view.setText(texto);
        view.setTextColor(Vitrine.TEXTO_3);
        view.setTextSize(11);
        view.setLineSpacing(Vitrine.dp(context, 2), 1);
        view.setPadding(Vitrine.dp(context, 16), Vitrine.dp(context, 12),
                Vitrine.dp(context, 16), 0);
        layout.addView(view);
    }

    // -- Controles de cada linha --

    private static Interruptor interruptor(Context context, Preferencias preferencias, String chave) {
        // The switch starts from the stored value, and each toggle updates Preferencias in memory
        // only; the file is written when the dialog closes.
        Interruptor interruptor = new Interruptor(context, preferencias.ligado(chave));
        interruptor.aoMudar(ligado -> preferencias.ligar(chave, ligado));
        return interruptor;
    }

    private static Deslizante deslizante(Context context, Preferencias preferencias, String chave,
                                         int minimo, int maximo, String unidade) {
        // The slider starts from the stored number and writes every new value back under the same
        // key.
        Deslizante deslizante = new Deslizante(context, minimo, maximo,
                preferencias.numero(chave), unidade);
        deslizante.aoMudar(valor -> preferencias.definir(chave, valor));
        return deslizante;
    }

    private static View escolha(Context context, Preferencias preferencias, String chave,
                                String rotulo, String[] nomes, int[] codigos, String nota) {
        TextView valor = new TextView(context);
        valor.setTextColor(Vitrine.TEXTO_2);
        valor.setTextSize(14);
        // The label is computed once here and afterwards updated only by the choice handler below.
        valor.setText(nomeDe(nomes, codigos, preferencias.numero(chave)));

        LinearLayout linha = Vitrine.linha(context, rotulo, nota, valor);
        linha.setClickable(true);
        // The checked item is looked up from Preferencias each time the list opens, so it reflects
        // the last choice made here.
        linha.setOnClickListener(view -> new AlertDialog.Builder(context,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(rotulo)
                .setSingleChoiceItems(nomes, indiceDe(codigos, preferencias.numero(chave)),
                        (dialog, indice) -> {
                            // The code stored and the label shown use the same index, so nomes and
                            // codigos must have equal length and matching order.
                            preferencias.definir(chave, codigos[indice]);
                            valor.setText(nomes[indice]);
                            dialog.dismiss();
                        })
                .show());
        return linha;
    }

    /**
     * A linear search that returns the first matching position; for MSAA, a stored 4 gives 1, and
     * 0 gives -1.
     */
    private static int indiceDe(int[] codigos, int valor) {
        for (int i = 0; i < codigos.length; i++) {
            if (codigos[i] == valor) {
                return i;
            }
        }
        return -1;
    }

    private static String nomeDe(String[] nomes, int[] codigos, int valor) {
        for (int i = 0; i < codigos.length; i++) {
            if (codigos[i] == valor) {
                return nomes[i];
            }
        }
        // With no match, the raw number is shown; for example, a stored FPS limit of 45 displays
        // as "45".
        return Integer.toString(valor);
    }
}
