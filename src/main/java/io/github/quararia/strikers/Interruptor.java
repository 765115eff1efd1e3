package io.github.quararia.strikers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Um interruptor desenhado à mão: o trilho arredondado passa do cinza pro
 * VERDE, a bolinha branca desliza, tudo numa animação curtinha. 51x31dp.
 */
class Interruptor extends View {

    private static final int VERDE = 0xFF32D74B;
    private static final int TRILHO_DESLIGADO = 0xFF3A3A3C;

    interface AoMudar { void mudou(boolean ligado); }

    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trilho = new RectF();
    private AoMudar ouvinte;
    private boolean ligado;
    private float posicao; // 0 = desligado, 1 = ligado; anima na virada

    Interruptor(Context c, boolean inicial) {
        super(c);
        ligado = inicial;
        // Starting at the target means there is no animation on the first draw.
        posicao = inicial ? 1 : 0;
        setClickable(true);
    }

    void aoMudar(AoMudar o) { ouvinte = o; }

    boolean estaLigado() { return ligado; }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(51 * d), Math.round(31 * d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Anima posicao rumo ao alvo enquanto não chegou.
        float alvo = ligado ? 1f : 0f;
        // Each frame closes 28% of the remaining gap, giving 0.28, 0.48, 0.63 and so on. It snaps
        // to the target after about 19 frames, so the animation's duration depends on the frame
        // rate.
        posicao += (alvo - posicao) * 0.28f;
        if (Math.abs(alvo - posicao) > 0.002f) postInvalidateOnAnimation();
        else posicao = alvo;

        float alt = getHeight();
        float larg = getWidth();
        float raio = alt / 2f;
        trilho.set(0, 0, larg, alt);

        // Trilho: do cinza até o verde, conforme liga.
        tinta.setColor(mistura(TRILHO_DESLIGADO, VERDE, posicao));
        canvas.drawRoundRect(trilho, raio, raio, tinta);

        // Bolinha: da esquerda até a direita, com sombrinha.
        float rBoia = raio - 0.09f * alt;
        // The centre runs from raio to larg minus raio. At 51x31 dp the knob travels 20 dp.
        float cx = raio + posicao * (larg - alt);
        tinta.setColor(0x33000000);
        canvas.drawCircle(cx, raio + 0.09f * alt * 0.6f, rBoia, tinta);
        tinta.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, raio, rBoia, tinta);
    }

    /** Mistura linear de duas cores RGB (resultado opaco), {@code t} entre 0 e 1. */
    private static int mistura(int a, int b, float t) {
        // Alpha is dropped and the result is opaque. t must stay between 0 and 1.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Alterna ao soltar o dedo e avisa o ouvinte.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            ligado = !ligado;
            invalidate();
            if (ouvinte != null) ouvinte.mudou(ligado);
        }
        // Returning true for every event keeps the gesture, so ACTION_UP arrives here.
        return true;
    }
}
