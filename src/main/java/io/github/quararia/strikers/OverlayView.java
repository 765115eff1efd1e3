/*
 * Draws an on-screen gamepad over the window and turns multitouch into controller state. montar
 * builds the list of controls from the view size, the scale set by recarregar and the window
 * insets, and it runs again whenever any of these change. On touch-down, pousar gives each pointer
 * id to at most one control; arrastar moves the sticks and levantar frees the controls. After
 * every event, enviarEstado folds the held controls and both stick offsets into a button mask, two
 * triggers and four axes, and passes them to Toque.estado. onDraw eases each control's glow toward
 * its pressed state and paints it as a glass shape.
 */
package io.github.quararia.strikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

public class OverlayView extends View {

    /**
     * Callback run from levantar when a finger that held the settings control is lifted or
     * cancelled.
     */
    interface AoPedirMenu { void pediu(); }

    /** Um controlo tátil: forma, papel, posição e estado do toque. */
    private static final class Controlo {
        final String rotulo;       // texto desenhado no controlo
        final Forma forma;
        Papel papel = Papel.BOTAO; // o que o controlo faz enquanto premido
        int mascara;               // bit do botão no estado enviado
        float cx, cy, raio;        // analógico, botão circular e menu de ajustes
        final RectF caixa = new RectF(); // gatilhos, ombros, START e BACK
        /** Brilho animado do toque, de 0 (livre) a 1 (premido). */
        float carga;
        int dedo = -1;             // -1 livre; senão o id do ponteiro que o prende

        Controlo(String rotulo, Forma forma) { this.rotulo = rotulo; this.forma = forma; }

        /**
         * Hit test used on touch-down. Circles and sticks accept touches up to 1.25 times their
         * radius, so a button of radius 40 px reacts up to 50 px from its centre. Rectangles use
         * their exact box with no extra margin.
         */
        boolean contem(float x, float y) {
            if (forma == Forma.CIRCULO || forma == Forma.ANALOGICO) {
                float dx = x - cx, dy = y - cy;
                float raio2 = raio * 1.25f;
                return dx * dx + dy * dy <= raio2 * raio2;
            }
            return caixa.contains(x, y);
        }
    }

    private enum Forma { CIRCULO, RECTANGULO, ANALOGICO }

    /** O que o controlo faz: botão, gatilho, analógico, C-stick ou menu. */
    private enum Papel { BOTAO, GATILHO_ESQ, GATILHO_DIR, ANALOGICO, C_STICK, MENU }

    /**
     * Order matters here: pousar gives a touch to the first free control that contains it. The
     * shoulders are built first, so they take touches where later controls' enlarged circles
     * overlap them.
     */
    private final List<Controlo> controlos = new ArrayList<>();
    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path caminho = new Path();          // reutilizado a cada figura
    /**
     * Maps the blurred bitmap onto the view's full size. It is set in montar because it depends on
     * both sizes.
     */
    private final Matrix matrizVidro = new Matrix();

    /**
     * Direct references into controlos for the two stick roles. mancheC stays null when the
     * C-stick is hidden, and eixo turns that into a centred axis pair.
     */
    private Controlo manche, mancheC;
    private AoPedirMenu aoPedirMenu;

    /** Fundo desfocado visto através dos controlos. Enquanto não existe,
     *  o vidro usa apenas uma película escura. */
    private Bitmap fundoDesfocado;
    /**
     * Clamped shader over fundoDesfocado; pintarVidro takes the glass branch whenever it is
     * non-null.
     */
    private Shader vidro;

    /**
     * Defaults used until recarregar is first called: full opacity, scale 1, and a dead zone of 8%
     * of the stick reach.
     */
    private float opacidade = 1f, escala = 1f, zonaMorta = 0.08f;
    private boolean mostrarDirecional, mostrarCStick;

    // Afastamento dos bordos da janela (barras do sistema, cutout) para os
    // controlos laterais não ficarem escondidos pela navegação.
    private int recuoEsq, recuoDir, recuoCima, recuoBaixo;

    public OverlayView(Context contexto) {
        super(contexto);
        setFocusable(false);
        texto.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        texto.setTextAlign(Paint.Align.CENTER);
    }

    void aoPedirMenu(AoPedirMenu ouvinte) { aoPedirMenu = ouvinte; }

    /** Recarrega opacidade, tamanho, zona morta e quais controlos existem. */
    void recarregar(Preferencias p) {
        // Each stored value is a percentage, so 100 maps to 1.0 and a stored dead zone of 8 maps
        // to 0.08.
        opacidade = p.numero(Preferencias.OPACIDADE) / 100f;
        escala = p.numero(Preferencias.TAMANHO) / 100f;
        zonaMorta = p.numero(Preferencias.ZONA_MORTA) / 100f;
        mostrarDirecional = p.ligado(Preferencias.DIRECIONAL);
        mostrarCStick = p.ligado(Preferencias.CSTICK);
        // Before the first layout the width is 0 and montar would build nothing. onSizeChanged
        // builds the controls later using these values.
        if (getWidth() > 0) montar(getWidth(), getHeight());
        invalidate();
    }

    /** Define o fundo desfocado usado como vidro dos controlos. */
    public void definirVidro(Bitmap imagem) {
        fundoDesfocado = imagem;
        // The local matrix that fits the bitmap to the view is applied in montar. Without the
        // rebuild here, the shader would draw at the bitmap's own pixel scale until the next
        // layout.
        vidro = new BitmapShader(imagem, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (getWidth() > 0) { montar(getWidth(), getHeight()); invalidate(); }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // On API 30 and up the cutout is requested explicitly; older releases use the
        // system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets barras = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            recuoEsq = barras.left; recuoDir = barras.right;
            recuoCima = barras.top; recuoBaixo = barras.bottom;
        } else {
            recuoEsq = insets.getSystemWindowInsetLeft();
            recuoDir = insets.getSystemWindowInsetRight();
            recuoCima = insets.getSystemWindowInsetTop();
            recuoBaixo = insets.getSystemWindowInsetBottom();
        }
        // Os recuos podem mudar sem mudar o tamanho: recoloca os controlos.
        if (getWidth() > 0) { montar(getWidth(), getHeight()); invalidate(); }
        // The insets are returned unconsumed.
        return insets;
    }

    @Override
    protected void onSizeChanged(int largura, int altura, int larguraAntiga, int alturaAntiga) {
        // Any size change rebuilds every control, which drops held presses as described in montar.
        montar(largura, altura);
    }

    /** Cria e posiciona todos os controlos para o tamanho dado. */
    private void montar(int largura, int altura) {
        // Rebuilding creates new controls with no finger attached and recentres the sticks. Presses
        // held during a rebuild are forgotten, and those fingers drive nothing until they touch
        // down again.
        controlos.clear();
        manche = null; mancheC = null;
        mancheDx = 0f; mancheDy = 0f; cDx = 0f; cDy = 0f;
        // The resets above run even for a zero size, so an empty view ends with no controls and
        // centred sticks.
        if (largura == 0 || altura == 0) return;

        // Sizes come from the shorter side. On a 2400 x 1080 view at scale 1, unidade is 1080, a
        // face button radius is about 67 px and the margin about 59 px.
        float unidade = Math.min(largura, altura);
        float raio = unidade * 0.062f * escala;
        float margem = unidade * 0.055f;
        // Insets move only the edge-anchored positions inward. The horizontal spots of the
        // C-stick, BACK, START and menu use the raw width.
        float esquerda = margem + recuoEsq;
        float direita = largura - margem - recuoDir;
        float topo = margem + recuoCima;
        float fundo = altura - margem - recuoBaixo;
        float ombroLargura = unidade * 0.155f * escala;
        float ombroAltura = unidade * 0.085f * escala;

        // Gatilhos e ombros empilhados nos cantos superiores.
        Papel[] papeisEsq = {Papel.GATILHO_ESQ, Papel.BOTAO, Papel.BOTAO};
        // The trigger's mask is 0 because enviarEstado reports triggers by role, not through the
        // button mask.
        int[] mascarasEsq = {0, Toque.LB, Toque.L3};
        String[] rotulosEsq = {"LT", "LB", "L3"};
        float yGatilho = topo;
        // Each box is placed 1.18 heights below the previous one, which leaves a gap of 18% of the
        // height between them.
        for (int indice = 0; indice < 3; indice++) {
            Controlo controlo = new Controlo(rotulosEsq[indice], Forma.RECTANGULO);
            controlo.papel = papeisEsq[indice];
            controlo.mascara = mascarasEsq[indice];
            controlo.caixa.set(esquerda, yGatilho, esquerda + ombroLargura,
                yGatilho + ombroAltura);
            controlos.add(controlo);
            yGatilho += ombroAltura * 1.18f;
        }
        Papel[] papeisDir = {Papel.GATILHO_DIR, Papel.BOTAO, Papel.BOTAO};
        int[] mascarasDir = {0, Toque.Z, Toque.R3};
        String[] rotulosDir = {"RT", "RB", "R3"};
        yGatilho = topo;
        for (int indice = 0; indice < 3; indice++) {
            Controlo controlo = new Controlo(rotulosDir[indice], Forma.RECTANGULO);
            controlo.papel = papeisDir[indice];
            controlo.mascara = mascarasDir[indice];
            controlo.caixa.set(direita - ombroLargura, yGatilho, direita,
                yGatilho + ombroAltura);
            controlos.add(controlo);
            yGatilho += ombroAltura * 1.18f;
        }

        // The four face buttons form a diamond around a centre that is 2.4 radii in from the right
        // and bottom edges. Each button sits 1.55 radii from that centre.
        float centroXDir = direita - raio * 2.4f;
        float centroYDir = fundo - raio * 2.4f;
        float afastar = raio * 1.55f;
        controlos.add(face("Y", centroXDir, centroYDir - afastar, raio, Toque.Y));
        controlos.add(face("X", centroXDir - afastar, centroYDir, raio, Toque.X));
        controlos.add(face("B", centroXDir + afastar, centroYDir, raio, Toque.B));
        controlos.add(face("A", centroXDir, centroYDir + afastar, raio, Toque.A));

        // The stick has its own size factor. Its centre sits 1.15 stick radii from the left edge
        // and 1.25 radii above the bottom.
        float raioManche = unidade * 0.115f * escala;
        manche = new Controlo("", Forma.ANALOGICO);
        manche.papel = Papel.ANALOGICO;
        manche.cx = esquerda + raioManche * 1.15f;
        manche.cy = fundo - raioManche * 1.25f;
        manche.raio = raioManche;
        controlos.add(manche);
        if (mostrarCStick) {
            mancheC = new Controlo("", Forma.ANALOGICO);
            mancheC.papel = Papel.C_STICK;
            // The C-stick's horizontal spot is a fixed fraction of the full width and ignores the
            // side insets.
            mancheC.cx = largura * 0.665f;
            mancheC.cy = fundo - raioManche * 1.55f;
            mancheC.raio = raioManche * 0.86f;
            controlos.add(mancheC);
        }
        if (mostrarDirecional) {
            // The direction buttons sit at the view's vertical middle, in the stick's column. Each
            // one is 1.95 arrow radii from the cross centre.
            float raioSeta = unidade * 0.045f * escala;
            float yCruzeta = altura * 0.5f;
            float d = raioSeta * 1.95f;
            controlos.add(face("▲", manche.cx, yCruzeta - d, raioSeta, Toque.CIMA));
            controlos.add(face("▼", manche.cx, yCruzeta + d, raioSeta, Toque.BAIXO));
            controlos.add(face("◀", manche.cx - d, yCruzeta, raioSeta, Toque.ESQ));
            controlos.add(face("▶", manche.cx + d, yCruzeta, raioSeta, Toque.DIR));
        }

        // BACK and START are each larguraBotaoMenor wide, a gap vao away from either side of the
        // menu circle.
        float larguraBotaoMenor = unidade * 0.115f * escala;
        float alturaBotaoMenor = unidade * 0.052f * escala;
        float metadeMenu = unidade * 0.036f * escala;
        float vao = unidade * 0.028f;

        Controlo back = new Controlo("BACK", Forma.RECTANGULO);
        back.mascara = Toque.BACK;
        back.caixa.set(largura * 0.5f - metadeMenu - vao - larguraBotaoMenor,
            fundo - alturaBotaoMenor, largura * 0.5f - metadeMenu - vao, fundo);
        controlos.add(back);
        Controlo start = new Controlo("START", Forma.RECTANGULO);
        start.mascara = Toque.START;
        start.caixa.set(largura * 0.5f + metadeMenu + vao, fundo - alturaBotaoMenor,
            largura * 0.5f + metadeMenu + vao + larguraBotaoMenor, fundo);
        controlos.add(start);
        // The settings control has role MENU and mask 0, so holding it adds nothing to the sent
        // state. It only acts on release, in levantar.
        Controlo menu = new Controlo("", Forma.CIRCULO);
        menu.papel = Papel.MENU;
        menu.cx = largura * 0.5f;
        menu.cy = fundo - alturaBotaoMenor * 0.5f;
        menu.raio = metadeMenu;
        controlos.add(menu);

        // Scales the bitmap to span the whole view. For example, a 270 x 120 bitmap on a 1080 x
        // 480 view gets a factor of 4 on both axes.
        if (vidro != null && fundoDesfocado != null) {
            matrizVidro.reset();
            matrizVidro.setScale((float) largura / fundoDesfocado.getWidth(),
                (float) altura / fundoDesfocado.getHeight());
            vidro.setLocalMatrix(matrizVidro);
        }
    }

    /**
     * Builds a circular control with the default BOTAO role, for face and direction buttons.
     */
    private Controlo face(String rotulo, float cx, float cy, float raio, int mascara) {
        Controlo controlo = new Controlo(rotulo, Forma.CIRCULO);
        controlo.cx = cx; controlo.cy = cy; controlo.raio = raio; controlo.mascara = mascara;
        return controlo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Controlo controlo : controlos) {
            // Aproxima o brilho do alvo e continua a animar até lá chegar.
            float destino = controlo.dedo >= 0 ? 1f : 0f;
            // Each frame closes 35% of the remaining gap, so a press glows 0.35, then 0.58, and so
            // on. After 14 frames the remainder is under 0.003, the glow snaps to the target, and
            // animation requests stop.
            controlo.carga += (destino - controlo.carga) * 0.35f;
            if (Math.abs(destino - controlo.carga) > 0.003f) postInvalidateOnAnimation();
            else controlo.carga = destino;
            switch (controlo.forma) {
                case RECTANGULO: desenharRectangulo(canvas, controlo); break;
                case CIRCULO: desenharCirculo(canvas, controlo); break;
                case ANALOGICO: desenharAnalogico(canvas, controlo); break;
            }
        }
    }

    /**
     * Scales a base alpha by the user opacity and clamps it to 0..255. At opacity 0.5, a base of
     * 200 becomes 100.
     */
    private int alfa(float alfaBase) {
        return Math.max(0, Math.min(255, Math.round(alfaBase * opacidade)));
    }

    /** Desenha um controlo de vidro: fundo desfocado ou película escura,
     *  véu branco conforme a carga e orla dupla. */
    private void pintarVidro(Canvas canvas, Path forma, float carga) {
        // The fills are clipped to the shape, and the clip is restored before the outline, so the
        // rim strokes can extend half their width outside the shape.
        canvas.save();
        canvas.clipPath(forma);
        if (vidro != null) {
            tinta.setShader(vidro);
            // With the glass shader the fill is opaque except for the user opacity. Without it, a
            // dark film of base alpha 92 is drawn instead.
            tinta.setAlpha(alfa(255));
            canvas.drawPath(forma, tinta);
            tinta.setShader(null);
        } else {
            tinta.setColor(0xFF000000);
            tinta.setAlpha(alfa(92));
            canvas.drawPath(forma, tinta);
        }
        // Véu branco, mais forte enquanto o controlo está premido.
        tinta.setColor(0xFFFFFFFF);
        // Veil alpha grows linearly from base 38 when the control is free to 90 when it is fully
        // pressed.
        tinta.setAlpha(alfa(38 + 52 * carga));
        canvas.drawPath(forma, tinta);
        canvas.restore();

        // Stroke width follows screen density but never drops below 1 px. The wide dark stroke
        // under the thin white one forms the double rim.
        float traco = Math.max(1f, getResources().getDisplayMetrics().density);
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(traco * 2f);
        tinta.setColor(0xFF000000);
        tinta.setAlpha(alfa(46));
        canvas.drawPath(forma, tinta);
        tinta.setStrokeWidth(traco);
        tinta.setColor(0xFFFFFFFF);
        tinta.setAlpha(alfa(110 + 90 * carga));
        canvas.drawPath(forma, tinta);
        // Every drawer shares tinta, and the fills at the top of this method assume FILL style, so
        // the style must be restored here.
        tinta.setStyle(Paint.Style.FILL);
    }

    private void desenharRectangulo(Canvas canvas, Controlo controlo) {
        // Corners round to 42% of the box height. Labels longer than two characters, BACK and
        // START, get text 30% of the box height; the rest get 42%.
        float raioCanto = controlo.caixa.height() * 0.42f;
        caminho.reset();
        caminho.addRoundRect(controlo.caixa, raioCanto, raioCanto, Path.Direction.CW);
        pintarVidro(canvas, caminho, controlo.carga);
        float tamanho = controlo.caixa.height() * (controlo.rotulo.length() > 2 ? 0.30f : 0.42f);
        escrever(canvas, controlo.rotulo, controlo.caixa.centerX(), controlo.caixa.centerY(),
            tamanho, controlo.carga);
    }

    private void desenharCirculo(Canvas canvas, Controlo controlo) {
        caminho.reset();
        caminho.addCircle(controlo.cx, controlo.cy, controlo.raio, Path.Direction.CW);
        pintarVidro(canvas, caminho, controlo.carga);
        // The settings control has an empty label and draws an icon instead of text.
        if (controlo.papel == Papel.MENU) desenharIconeAjustes(canvas, controlo);
        else escrever(canvas, controlo.rotulo, controlo.cx, controlo.cy,
            controlo.raio * 0.78f, controlo.carga);
    }

    /**
     * Draws three horizontal slider lines spaced 0.62 half-widths apart, each with a dot at its
     * own offset along the line.
     */
    private void desenharIconeAjustes(Canvas canvas, Controlo controlo) {
        float largura = controlo.raio * 0.98f;
        float traco = Math.max(1f, getResources().getDisplayMetrics().density);
        float[] knobs = {-0.22f, 0.55f, -0.55f};
        tinta.setStrokeCap(Paint.Cap.ROUND);
        for (int linha = 0; linha < 3; linha++) {
            float y = controlo.cy + (linha - 1) * largura * 0.62f;
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setStrokeWidth(traco * 1.6f);
            tinta.setColor(0xFFFFFFFF);
            tinta.setAlpha(alfa(228 + 27 * controlo.carga));
            canvas.drawLine(controlo.cx - largura, y, controlo.cx + largura, y, tinta);
            tinta.setStyle(Paint.Style.FILL);
            canvas.drawCircle(controlo.cx + knobs[linha] * largura, y, traco * 2.6f, tinta);
        }
        // Restores the default cap so later strokes through the shared Paint keep flat ends.
        tinta.setStrokeCap(Paint.Cap.BUTT);
    }

    private void desenharAnalogico(Canvas canvas, Controlo controlo) {
        boolean principal = controlo == manche;
        // The offsets are the raw finger distance from the centre and may lie beyond the ring.
        float dx = principal ? mancheDx : cDx, dy = principal ? mancheDy : cDy;
        float traco = getResources().getDisplayMetrics().density;

        // Anel que marca o campo do analógico.
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(traco * 2.2f);
        tinta.setColor(0xFF000000);
        tinta.setAlpha(alfa(58));
        canvas.drawCircle(controlo.cx, controlo.cy, controlo.raio, tinta);
        tinta.setStrokeWidth(traco * 1.2f);
        tinta.setColor(0xFFFFFFFF);
        tinta.setAlpha(alfa(120));
        canvas.drawCircle(controlo.cx, controlo.cy, controlo.raio, tinta);
        tinta.setStyle(Paint.Style.FILL);

        // The knob is clamped to 52% of the radius. With radius 100 and a drag of 80, fator is
        // 0.65, so the knob is drawn 52 px out along the drag direction; shorter drags use the
        // offset as is.
        float batente = controlo.raio * 0.52f;
        float distancia = (float) Math.hypot(dx, dy);
        float fator = distancia > batente ? batente / distancia : 1f;
        caminho.reset();
        caminho.addCircle(controlo.cx + dx * fator, controlo.cy + dy * fator,
            controlo.raio * 0.56f, Path.Direction.CW);
        pintarVidro(canvas, caminho, controlo.carga);
    }

    private void escrever(Canvas canvas, String valor, float cx, float cy, float tamanho,
                          float carga) {
        // Skips the empty labels of the sticks and the menu.
        if (valor == null || valor.isEmpty()) return;
        texto.setTextSize(tamanho);
        texto.setColor(0xFFFFFFFF);
        texto.setAlpha(alfa(216 + 39 * carga));
        texto.setShadowLayer(tamanho * 0.18f, 0f, tamanho * 0.04f, 0x66000000);
        Paint.FontMetrics metrica = texto.getFontMetrics();
        // Ascent is negative, so shifting the baseline by minus half of ascent plus descent
        // centres the glyphs on cy. With ascent -30 and descent 8, the baseline sits 11 px below
        // cy.
        canvas.drawText(valor, cx, cy - (metrica.ascent + metrica.descent) / 2f, texto);
        texto.clearShadowLayer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent gesto) {
        switch (gesto.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Only the pointer that just went down is placed; the other pointers already have
                // their controls.
                int indice = gesto.getActionIndex();
                pousar(gesto.getPointerId(indice), gesto.getX(indice), gesto.getY(indice));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each one is offered to the sticks.
                // Pointers holding buttons are ignored by arrastar.
                for (int indice = 0; indice < gesto.getPointerCount(); indice++) {
                    arrastar(gesto.getPointerId(indice), gesto.getX(indice), gesto.getY(indice));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                levantar(gesto.getActionMasked() == MotionEvent.ACTION_CANCEL
                    ? -2 : gesto.getPointerId(gesto.getActionIndex())); // -2 = todos
                break;
        }
        // The state is sent after every event, moves included. The view always claims the gesture,
        // so later pointers keep arriving.
        enviarEstado();
        invalidate();
        return true;
    }

    /**
     * Gives the finger to the first free control, in list order, that contains the point, or to
     * nothing if none does. A stick records its offset at once, so it deflects from the touch-down
     * point instead of waiting for the first move.
     */
    private void pousar(int dedo, float x, float y) {
        for (Controlo controlo : controlos) {
            if (controlo.dedo >= 0 || !controlo.contem(x, y)) continue;
            controlo.dedo = dedo;
            if (controlo.forma == Forma.ANALOGICO) arrastar(dedo, x, y);
            return;
        }
    }

    /**
     * Only sticks follow the finger. A button stays held even if the finger slides off it, until
     * that finger lifts.
     */
    private void arrastar(int dedo, float x, float y) {
        for (Controlo controlo : controlos) {
            if (controlo.dedo != dedo || controlo.forma != Forma.ANALOGICO) continue;
            if (controlo == manche) { mancheDx = x - controlo.cx; mancheDy = y - controlo.cy; }
            else { cDx = x - controlo.cx; cDy = y - controlo.cy; }
        }
    }

    /**
     * Frees the controls held by one pointer id, or every control when given -2. The menu listener
     * runs only for a MENU control that was actually held, including one freed by a cancel or by
     * soltarTudo.
     */
    private void levantar(int dedo) {
        for (Controlo controlo : controlos) {
            if (controlo.dedo != dedo && dedo != -2) continue;
            boolean abrirMenu = controlo.papel == Papel.MENU && controlo.dedo >= 0;
            controlo.dedo = -1;
            // Releasing a stick snaps its offset back to the centre.
            if (controlo == manche) { mancheDx = 0f; mancheDy = 0f; }
            if (controlo == mancheC) { cDx = 0f; cDy = 0f; }
            if (abrirMenu && aoPedirMenu != null) aoPedirMenu.pediu();
        }
    }

    /** Solta todos os dedos e envia o estado resultante. */
    void soltarTudo() {
        // Unlike the touch path, this sends and redraws with no touch event, so Toque.estado
        // receives a fully released state.
        levantar(-2);
        enviarEstado();
        invalidate();
    }

    /**
     * Finger offsets in pixels from each stick centre; montar and levantar set them back to zero.
     */
    private float mancheDx, mancheDy, cDx, cDy; // deslocamento desde o centro

    /** Envia o estado de botões, gatilhos e eixos. */
    private void enviarEstado() {
        // The state is rebuilt from scratch each call using only the controls held now, so nothing
        // pressed earlier lingers.
        int botoes = 0, gatilhoEsq = 0, gatilhoDir = 0;
        for (Controlo controlo : controlos) {
            if (controlo.dedo < 0) continue;
            switch (controlo.papel) {
                case BOTAO:
                    botoes |= controlo.mascara;
                    break;
                // Triggers are digital: a held trigger reports 255 and a free one reports 0.
                case GATILHO_ESQ:
                    gatilhoEsq = 255;
                    break;
                case GATILHO_DIR:
                    gatilhoDir = 255;
                    break;
                // Stick and MENU roles add nothing here; the sticks are reported through their
                // offsets below.
                default:
                    break;
            }
        }
        int[] eixosManche = eixo(manche, mancheDx, mancheDy);
        int[] eixosC = eixo(mancheC, cDx, cDy);
        Toque.estado(botoes,
            eixosManche[0], eixosManche[1],
            eixosC[0], eixosC[1], gatilhoEsq, gatilhoDir);
    }

    /** Converte deslocamento em eixos -32767..32767 com zona morta. Devolve {eixo-x, eixo-y}. */
    private int[] eixo(Controlo controlo, float dx, float dy) {
        // A missing or zero-radius stick yields centred axes.
        if (controlo == null || controlo.raio <= 0f) return new int[]{0, 0};
        // O valor máximo é atingido a 85% do raio.
        float alcance = controlo.raio * 0.85f;
        float x = dx / alcance, y = dy / alcance;
        float magnitude = (float) Math.hypot(x, y);
        if (magnitude <= zonaMorta) return new int[]{0, 0};
        // Offsets past the reach are scaled back onto the unit circle, keeping their direction.
        if (magnitude > 1f) { x /= magnitude; y /= magnitude; magnitude = 1f; }
        // Re-escala para que a saída comece em zero logo após a zona morta.
        float escala = (magnitude - zonaMorta) / (1f - zonaMorta) / magnitude;
        // The clamp to -1..1 keeps rounding from pushing an axis past full scale.
        return new int[]{ Math.round(Math.max(-1f, Math.min(1f, x * escala)) * 32767f),
                          Math.round(Math.max(-1f, Math.min(1f, y * escala)) * 32767f) };
    }
}
