package io.github.quararia.strikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Uma bandeira do Brasil acenando, desenhada em código: o retângulo verde, o losango
 * amarelo, a esfera azul com as estrelas e a faixa com o lema, num pano que ondula numa
 * malha, com um brilho passando por cima. Some sozinha depois de {@link #TOTAL} ms ou ao
 * toque, e então chama {@link #pronto}.
 */
final class Bandeira extends View {

    // Verde, amarelo, azul e branco da bandeira.
    private static final int VERDE = 0xFF009B3A;
    private static final int AMARELO = 0xFFFEDF00;
    private static final int AZUL = 0xFF002776;
    private static final int BRANCO = 0xFFFFFFFF;

    // estrelas {x, y, tamanho}: posição em fração do raio da esfera azul e classe de
    // tamanho (1 = maior, 5 = menor).
    private static final float[] CEU = {
            -0.72f, -0.30f, 1f, -0.55f, 0.16f, 1f, -0.72f, 0.34f, 4f,
            -0.46f, 0.36f, 4f, -0.60f, 0.42f, 3f, -0.34f, 0.44f, 5f,
            -0.20f, -0.56f, 2f, 0.06f, -0.66f, 4f, -0.06f, -0.40f, 3f,
            0.22f, -0.52f, 5f, -0.30f, -0.12f, 3f, -0.10f, -0.06f, 4f,
            0.10f, -0.20f, 5f, 0.46f, -0.44f, 5f, 0.56f, -0.18f, 2f,
            0.70f, -0.02f, 4f, 0.62f, 0.22f, 3f, 0.46f, 0.34f, 5f,
            0.16f, 0.04f, 1f, 0.16f, 0.42f, 2f, -0.02f, 0.24f, 2f, 0.34f, 0.24f,
            3f, 0.16f, 0.24f, 5f, 0.02f, 0.46f, 4f, -0.16f, 0.46f, 4f, 0.30f, 0.44f,
            5f, 0f, 0.86f, 5f
    };

    private static final int LINHAS = 18; // a malha do pano é uma grade de LINHAS × COLUNAS células
    private static final int COLUNAS = 28;
    private static final long ENTRADA = 380; // duração da entrada, em ms
    private static final long TOTAL = 2350; // depois disso a bandeira sai sozinha
    private static final long SAIDA = 420; // duração da saída, em ms

    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * drawBitmapMesh needs 2 floats per vertex, on (COLUNAS+1) × (LINHAS+1) vertices: 2 × 19 × 29
     * = 1102.
     */
    private final float[] vertices = new float[2 * (LINHAS + 1) * (COLUNAS + 1)];

    // Quando a bandeira começou; marcado no primeiro onDraw.
    private long comecou;

    // Se já avisou o fim: {@link #pronto} é chamado uma vez só.
    private boolean avisou;

    /**
     * Bitmap da bandeira, desenhado uma vez ao tamanho exibido e moldado na malha a cada quadro.
     */
    private Bitmap pano;

    /**
     * Quando a bandeira pediu pra sair, ou -1 enquanto ainda não foi pedido. Pedir não é
     * sumir: a bandeira desmancha por {@link #SAIDA} ms antes de chamar {@link #pronto}.
     */
    private long pedidoDeSaida = -1;

    /** O que acontece quando a bandeira termina. */
    private final Runnable pronto;

    Bandeira(Context contexto, Runnable aoTerminar) {
        super(contexto);
        this.pronto = aoTerminar;
        setClickable(true);
        texto.setTextAlign(Paint.Align.CENTER);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Captura o toque todo; um toque pede a saída.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) sair();
        // Every event is consumed, not just ACTION_DOWN, so views underneath get no touches while
        // the flag is showing.
        return true;
    }

    /**
     * Pede pra bandeira sumir. Não some na hora: desmancha por {@link #SAIDA} ms e só então
     * chama {@link #pronto}. Se a saída já foi pedida, não recomeça.
     */
    private void sair() {
        // Repeated taps leave the first exit time in place.
        if (pedidoDeSaida >= 0) return;
        pedidoDeSaida = agora();
    }

    /** Relógio único da animação. */
    private long agora() { return SystemClock.uptimeMillis(); }

    /**
     * Pinta o bitmap do pano: o retângulo verde e, por cima, o losango amarelo, a esfera
     * azul com as estrelas e a faixa branca com o lema.
     */
    private Bitmap desenhar(int larguraPx) {
        // The cloth is drawn on a 20 × 14 unit grid that is then scaled to pixels, so every
        // coordinate below is in these units.
        final float P = 20f; // largura nominal do pano
        final float H = 14f; // altura nominal do pano
        // The height keeps the 14:20 ratio, with at least 1 px. For example, 320 px wide gives 224
        // px tall.
        Bitmap bmp = Bitmap.createBitmap(larguraPx,
                Math.max(1, Math.round(H * larguraPx / P)), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float esc = larguraPx / P;
        c.scale(esc, esc);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // fundo verde e o losango amarelo por cima
        p.setColor(VERDE);
        c.drawRect(0, 0, P, H, p);
        Path losango = new Path();
        losango.moveTo(10f, 1.7f);
        losango.lineTo(18.3f, 7f);
        losango.lineTo(10f, 12.3f);
        losango.lineTo(1.7f, 7f);
        losango.close();
        p.setColor(AMARELO);
        c.drawPath(losango, p);

        // Esfera + estrelas + faixa, a faixa recortada pela esfera.
        float cx = P / 2f, cy = H * .5f, r = H * .25f;
        p.setColor(AZUL);
        c.drawCircle(cx, cy, r, p);
        estrelas(c, p, cx, cy, r);
        // save/restore limits the sphere clip to the band and the motto. The stars above are drawn
        // before the clip.
        c.save();
        Path recorteEsfera = new Path();
        recorteEsfera.addCircle(cx, cy, r, Path.Direction.CW);
        c.clipPath(recorteEsfera);
        RectF arcoTopo = new RectF(1.5f, -7.5f, 18.5f, 9.5f);
        RectF arcoBase = new RectF(2f, -7f, 18f, 9f);
        Path faixa = new Path();
        // Both arcs are centred at (10, 1), with radii 8.5 and 8, so the band is 0.5 units thick.
        // forceMoveTo starts a new contour on the upper arc, and the lower arc runs back to close
        // it.
        faixa.arcTo(arcoTopo, 115, -50, true);
        faixa.arcTo(arcoBase, 65, 50, false);
        faixa.close();
        p.setColor(BRANCO);
        c.drawPath(faixa, p);
        Path arcoTexto = new Path();
        // Radius 8.25 sits midway in the band. The path runs from 113° to 67°, left to right, so
        // the text reads the right way up.
        arcoTexto.arcTo(new RectF(1.75f, -7.25f, 18.25f, 9.25f), 113, -46, true);
        Paint motivo = new Paint(Paint.ANTI_ALIAS_FLAG);
        motivo.setColor(VERDE);
        motivo.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        motivo.setTextSize(0.3f);
        // Centraliza o lema no arco: hOffset = (comprimento do arco - largura do texto) / 2,
        // com o texto alinhado à esquerda.
        motivo.setTextAlign(Paint.Align.CENTER);
        float larguraMotivo = motivo.measureText(
                getResources().getString(R.string.flag_motto));
        float comprimentoArco = new PathMeasure(arcoTexto, false).getLength();
        motivo.setTextAlign(Paint.Align.LEFT);
        c.drawTextOnPath(getResources().getString(R.string.flag_motto), arcoTexto,
                Math.max(0f, (comprimentoArco - larguraMotivo) / 2f), 0.1f, motivo);
        c.restore();
        return bmp;
    }

    /** Desenha o céu de {@link #CEU} dentro da esfera, em branco. */
    private void estrelas(Canvas c, Paint p, float cx, float cy, float r) {
        p.setColor(BRANCO);
        for (int i = 0; i < CEU.length; i += 3) {
            float x = cx + CEU[i] * r;
            float y = cy + CEU[i + 1] * r;
            // Size class to outer radius in flag units. Class 5 and any other value use the
            // smallest size.
            float tam = switch ((int) CEU[i + 2]) {
                case 1 -> .150f;
                case 2 -> .125f;
                case 3 -> .105f;
                case 4 -> .085f;
                default -> .065f;
            };
            c.drawPath(estrela(x, y, tam), p);
        }
    }

    /** Estrela de 5 pontas centrada em (cx, cy) com raio externo r. */
    private static Path estrela(float cx, float cy, float r) {
        Path p = new Path();
        float interno = r * .42f;
        for (int i = 0; i < 10; i++) {
            // The first point is at the top (-π/2). Points alternate outer and inner radius every
            // 36°.
            double a = -Math.PI / 2 + i * Math.PI / 5;
            float raio = (i % 2 == 0) ? r : interno;
            float x = cx + (float) (Math.cos(a) * raio);
            float y = cy + (float) (Math.sin(a) * raio);
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        return p;
    }

    @Override protected void onDraw(Canvas c) {
        // Zero means not started. Timing starts at the first frame, not at construction.
        if (comecou == 0) comecou = agora();
        long t = agora() - comecou;
        // The exit is timed from the deadline itself, not from this frame, so a late frame does
        // not stretch the fade.
        if (pedidoDeSaida < 0 && t >= TOTAL) pedidoDeSaida = comecou + TOTAL; // o prazo venceu
        float entrada = suave(Math.min(1f, t / (float) ENTRADA));
        float alpha = entrada;
        if (pedidoDeSaida >= 0) {
            float fimSaida = (agora() - pedidoDeSaida) / (float) SAIDA;
            if (fimSaida >= 1f) {
                // pronto is posted, not run inline, so it runs after this draw. Returning here
                // also skips postInvalidateOnAnimation, which ends the animation.
                if (!avisou) { avisou = true; if (pronto != null) post(pronto); }
                return;
            }
            // This multiplies with the entry alpha, so a tap during the entry fades out from the
            // partial alpha.
            alpha *= 1f - suave(fimSaida);
        }

        int larg = getWidth(), alt = getHeight();
        // véu escuro sobre o que está atrás
        tinta.setShader(null);
        tinta.setColor(0xFF000000);
        // At most 242/255 black, so a little of what is behind stays visible.
        tinta.setAlpha(Math.round(242 * alpha));
        c.drawRect(0, 0, larg, alt, tinta);
        tinta.setAlpha(255);

        // O pano ocupa 56% da largura, mas não passa de 52% da altura; mantém a proporção 20:14.
        float w0 = larg * .56f;
        float maxH = alt * .52f;
        // Example for a 1920 × 1080 view: w0 = 1075.2 would give h = 752.6 > 561.6, so w0 becomes
        // 561.6 × 20/14 ≈ 802.3.
        if (w0 * 14f / 20f > maxH) w0 = maxH * 20f / 14f;
        float h0 = w0 * 14f / 20f;

        if (pano == null || pano.isRecycled()) {
            // The bitmap is 1.6× the shown width, clamped to 320–1400 px. It is built only once
            // per attach, and later size changes reuse it through the mesh.
            pano = desenhar(Math.min(1400, Math.max(320, Math.round(w0 * 1.6f))));
        }

        // O pano encolhe de 106% para 100% na entrada e a onda se acalma ao longo de TOTAL.
        float escala = 1.06f - .06f * entrada;
        float s = w0 * escala, h = h0 * escala;
        float x0 = (larg - s) / 2f, y0 = alt * .4f - h / 2f;
        // One full wave cycle every 520 ms.
        float tg = t / 520f; // fase da onda
        // The amplitude factor goes from 1 down to 0.38 over TOTAL. The wave height goes from 8.5%
        // to about 3.2% of h0.
        float acalmar = 1f - .62f * suave(Math.min(1f, t / (float) TOTAL));
        float altura = .085f * h0 * acalmar;
        int i = 0;
        for (int row = 0; row <= LINHAS; row++) {
            for (int col = 0; col <= COLUNAS; col++) {
                float a = col / (float) COLUNAS, b = row / (float) LINHAS;
                // Soma de duas ondas; a borda esquerda (mastro) fica parada.
                float onda = (float) (Math.sin((a * 2.6f - tg) * Math.PI * 2)
                        + .42 * Math.sin((a * 4.3f - tg * 1.7f) * Math.PI * 2));
                // Smoothstep of a: 0 with zero slope at the mast, 1 at the free edge.
                float pegada = a * a * (3f - 2f * a);
                float pico = pegada * altura * onda;
                vertices[i++] = x0 + s * a;
                // The wave is stretched on lower rows and shrunk on upper ones: 0.725 × pico at
                // the top, 1.275 × pico at the bottom.
                vertices[i++] = y0 + h * b + pico + pico * (b - .5f) * .55f;
            }
        }
        tinta.setAlpha(Math.round(255 * alpha));
        // The vertices are row-major, matching the loop order that drawBitmapMesh expects for
        // COLUNAS × LINHAS cells.
        c.drawBitmapMesh(pano, COLUNAS, LINHAS, vertices, 0, null, 0, tinta);
        tinta.setAlpha(255);

        brilho(c, x0, y0, s, h, tg, alpha * acalmar);

        // texto abaixo do pano, que aparece a partir de 620ms.
        float surgimento = limitar((t - 620) / 420f);
        if (surgimento > 0f) assinatura(c, larg, y0 + h, alpha * suave(surgimento));

        postInvalidateOnAnimation();
    }

    /**
     * Uma faixa de brilho e sombra que corre pelo pano, repetida ao longo da largura.
     */
    private void brilho(Canvas c, float x0, float y0, float s, float h, float tg, float alpha) {
        float faixa = s / 2.6f;
        // tg % 1 keeps the start within one band width before x0. With REPEAT, the shine moves one
        // band per wave cycle without a jump.
        float cx = x0 + (-(tg % 1f)) * s / 2.6f;
        tinta.setShader(new LinearGradient(cx, 0, cx + faixa, 0,
                new int[]{0x00FFFFFF, 0x38FFFFFF, 0x00000000, 0x30000000, 0x00000000},
                new float[]{0f, .22f, .5f, .74f, 1f}, Shader.TileMode.REPEAT));
        tinta.setAlpha(Math.round(255 * limitar(alpha)));
        c.drawRect(x0, y0, x0 + s, y0 + h, tinta);
        tinta.setShader(null);
        tinta.setAlpha(255);
    }

    /**
     * A assinatura: o nome do país em amarelo e, embaixo, o crédito em branco mais discreto.
     */
    private void assinatura(Canvas c, float larg, float baseY, float alfa) {
        float d = Vitrine.d(getContext());
        int a = Math.round(255 * limitar(alfa));
        texto.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        texto.setTextSize(26f * d);
        texto.setLetterSpacing(0.34f);
        texto.setColor(AMARELO);
        texto.setAlpha(a);
        c.drawText(getResources().getString(R.string.flag_country), larg / 2f, baseY + 52f * d, texto);
        texto.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        texto.setTextSize(13f * d);
        texto.setLetterSpacing(.02f);
        texto.setColor(BRANCO);
        texto.setAlpha(Math.round(a * 0.72f));
        c.drawText(getResources().getString(R.string.flag_credit), larg / 2f, baseY + 80f * d, texto);
    }

    private static float suave(float p) {
        float t = limitar(p);
        // Smoothstep 3t² − 2t³ on the clamped input.
        return t * t * (3f - 2f * t);
    }

    @Override protected void onDetachedFromWindow() {
        // Nulling pano makes onDraw build a new bitmap if the view is attached again.
        if (pano != null && !pano.isRecycled()) pano.recycle();
        pano = null;
        super.onDetachedFromWindow();
    }

    private static float limitar(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
