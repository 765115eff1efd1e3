package io.github.quararia.strikers;

import android.graphics.Bitmap;

/** Efeito de "desfoque fosco" (glassmorphism): um box blur em 3 passadas. */
final class Vidro {

    private Vidro() {}

    static Bitmap desfocar(Bitmap origem, int largura, int raio) {
        // Height keeps the source aspect ratio and never drops below 1 pixel. For example, a
        // 320x180 source at largura 200 gives round(112.5) = 113.
        int altura = Math.max(1, Math.round(largura * (float) origem.getHeight() / origem.getWidth()));
        Bitmap pequeno = Bitmap.createScaledBitmap(origem, largura, altura, true);
        int[] pixels = new int[largura * altura];
        pequeno.getPixels(pixels, 0, largura, 0, 0, largura, altura);
        // createScaledBitmap can return the source itself when the size already matches. Recycling
        // it here would destroy the caller's bitmap.
        if (pequeno != origem) {
            pequeno.recycle();
        }
        int[] buffer = new int[pixels.length];
        // Three box passes approximate a Gaussian blur. Each pass writes horizontally into buffer
        // and then vertically back into pixels, so the result always ends up in pixels.
        for (int passada = 0; passada < 3; passada++) {
            caixaHorizontal(pixels, buffer, largura, altura, raio);
            caixaVertical(buffer, pixels, largura, altura, raio);
        }
        // Escurece 30%
        for (int i = 0; i < pixels.length; i++) {
            // Each channel is multiplied by 0.7 with integer rounding down, so 200 becomes 140.
            // Source alpha is dropped and the result is always opaque.
            int r = (pixels[i] >> 16 & 0xFF) * 70 / 100;
            int g = (pixels[i] >> 8 & 0xFF) * 70 / 100;
            int b = (pixels[i] & 0xFF) * 70 / 100;
            pixels[i] = 0xFF000000 | r << 16 | g << 8 | b;
        }
        return Bitmap.createBitmap(pixels, largura, altura, Bitmap.Config.ARGB_8888);
    }

    private static void caixaHorizontal(int[] origem, int[] destino, int w, int h, int raio) {
        int janela = raio * 2 + 1;
        for (int y = 0; y < h; y++) {
            int linha = y * w;
            int r = 0, g = 0, b = 0;
            // This seeds the sum of the first window, centred on x = 0. Positions outside the row
            // repeat the edge pixel through clamp.
            for (int x = -raio; x <= raio; x++) {
                int p = origem[linha + clamp(x, w)];
                r += p >> 16 & 0xFF;
                g += p >> 8 & 0xFF;
                b += p & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                // Write the window average before sliding. Then subtract the pixel leaving on the
                // left and add the one entering on the right. The sum stays at most janela * 255
                // per channel.
                destino[linha + x] = 0xFF000000 | (r / janela) << 16 | (g / janela) << 8 | b / janela;
                int fora = origem[linha + clamp(x - raio, w)];
                int entra = origem[linha + clamp(x + raio + 1, w)];
                r += (entra >> 16 & 0xFF) - (fora >> 16 & 0xFF);
                g += (entra >> 8 & 0xFF) - (fora >> 8 & 0xFF);
                b += (entra & 0xFF) - (fora & 0xFF);
            }
        }
    }

    private static void caixaVertical(int[] origem, int[] destino, int w, int h, int raio) {
        int janela = raio * 2 + 1;
        for (int x = 0; x < w; x++) {
            int r = 0, g = 0, b = 0;
            for (int y = -raio; y <= raio; y++) {
                int p = origem[clamp(y, h) * w + x];
                r += p >> 16 & 0xFF;
                g += p >> 8 & 0xFF;
                b += p & 0xFF;
            }
            for (int y = 0; y < h; y++) {
                destino[y * w + x] = 0xFF000000 | (r / janela) << 16 | (g / janela) << 8 | b / janela;
                int fora = origem[clamp(y - raio, h) * w + x];
                int entra = origem[clamp(y + raio + 1, h) * w + x];
                r += (entra >> 16 & 0xFF) - (fora >> 16 & 0xFF);
                g += (entra >> 8 & 0xFF) - (fora >> 8 & 0xFF);
                b += (entra & 0xFF) - (fora & 0xFF);
            }
        }
    }

    /**
     * Clamps to [0, max - 1], which repeats the edge pixel. max must be at least 1.
     */
    private static int clamp(int v, int max) {
        if (v < 0) {
            return 0;
        }
        return v >= max ? max - 1 : v;
    }
}
