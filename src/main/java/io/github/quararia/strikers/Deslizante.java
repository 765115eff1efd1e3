/*
 * Draws a grey track filled in blue up to the current value, a shadowed white knob, and the value
 * with its suffix in the right 64dp. Every touch event maps x across the track to an integer in
 * [minimo, maximo]; only a changed integer triggers a redraw and a listener call.
 */
package io.github.quararia.strikers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Barra arrastável pra valor numérico, com o valor escrito à direita.
 */
class Deslizante extends View {

    /**
     * Called with the new integer after each touch that changes it, never for the initial value.
     */
    interface AoMudar { void mudou(int valor); }

    private static final int AZUL = 0xFF0A84FF;

    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trilho = new RectF();

    private final int minimo, maximo;
    private final String sufixo;
    private int valor;
    private AoMudar ouvinte;

    Deslizante(Context c, int minimo, int maximo, int valor, String sufixo) {
        super(c);
        this.minimo = minimo;
        this.maximo = maximo;
        this.sufixo = sufixo;
        // Clamps the starting value into [minimo, maximo] so the fill fraction starts between 0
        // and 1.
        this.valor = Math.max(minimo, Math.min(maximo, valor));
        texto.setColor(0xFF8E8E93);
        texto.setTextAlign(Paint.Align.RIGHT);
    }

    void aoMudar(AoMudar o) { this.ouvinte = o; }

    @Override protected void onMeasure(int w, int h) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(MeasureSpec.getSize(w), Math.round(34 * d));
    }

    @Override protected void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density;
        texto.setTextSize(13 * d);
        float sobra = 8 * d;
        float faixa = getWidth() - 64 * d; // os 64dp da direita ficam pro texto do valor
        float y = getHeight() / 2f;
        float h = 4 * d;
        float frac = (valor - minimo) / (float) (maximo - minimo);

        trilho.set(0, y - h / 2f, faixa, y + h / 2f);
        tinta.setColor(0xFF3A3A3C);
        c.drawRoundRect(trilho, h, h, tinta);
        trilho.set(0, y - h / 2f, faixa * frac, y + h / 2f);
        tinta.setColor(AZUL);
        c.drawRoundRect(trilho, h, h, tinta);

        float raio = 11 * d;
        // Keeps the whole knob inside the track: at frac 0 its centre sits at raio, not at 0.
        float cx = Math.max(raio, Math.min(faixa - raio, faixa * frac));
        tinta.setColor(0x40000000);
        c.drawCircle(cx, y + d, raio, tinta);
        tinta.setColor(0xFFFFFFFF);
        c.drawCircle(cx, y, raio, tinta);

        Paint.FontMetrics fm = texto.getFontMetrics();
        // Subtracting half of ascent plus descent centres the text vertically on the track line.
        c.drawText(valor + sufixo, getWidth() - sobra, y - (fm.ascent + fm.descent) / 2f, texto);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Stops a scrolling parent from taking over the drag once it starts here.
        getParent().requestDisallowInterceptTouchEvent(true);
        float d = getResources().getDisplayMetrics().density;
        // At least 1 pixel, so a view narrower than 64dp never divides by zero.
        float faixa = Math.max(1f, getWidth() - d * 64);
        float frac = Math.max(0f, Math.min(1f, e.getX() / faixa));
        // Example: range 0–10 with x at 46% of the track gives 4.6, rounded to 5.
        int novo = Math.round(minimo + frac * (maximo - minimo));
        if (novo != valor) {
            valor = novo;
            invalidate();
            if (ouvinte != null) ouvinte.mudou(valor);
        }
        return true;
    }
}
