package io.github.quararia.strikers;

/**
 * Os controles por toque, do lado nativo: o estado dos controles é enviado à
 * biblioteca nativa, e se ela não tiver a ponte, as chamadas passam a não fazer nada.
 */
final class Toque {
    // Bits da máscara de botões.
    static final int A = 0x0001, B = 0x0002, X = 0x0004, Y = 0x0008;
    /**
     * Each button is a distinct bit, so pressed buttons are OR'd into one mask: A with START gives
     * 0x0021.
     */
    static final int Z = 0x0010, START = 0x0020;
    static final int CIMA = 0x0040, BAIXO = 0x0080, ESQ = 0x0100, DIR = 0x0200;
    static final int LB = 0x0400, L3 = 0x0800, R3 = 0x1000, BACK = 0x2000;

    /**
     * Once set, this flag makes every later call return at once.
     */
    private static boolean semPonte; // a biblioteca nativa não tem a ponte: seguir sem

    private Toque() {}

    static boolean ligada() {
        if (semPonte) return false;
        // A missing native method surfaces as UnsatisfiedLinkError on the first call, and is
        // remembered rather than thrown again.
        try { return pronto(); } catch (UnsatisfiedLinkError e) { semPonte = true; return false; }
    }

    /**
     * Manda o estado inteiro dos controles: os botões como uma máscara só, seguidos dos
     * eixos e dos gatilhos.
     */
    static void estado(int botoes, int x1, int y1, int x2, int y2, int gE, int gD) {
        if (semPonte) return;
        // A link failure here also turns off all later calls, pronto included.
        try { enviar(botoes, x1, y1, x2, y2, gE, gD); } catch (UnsatisfiedLinkError e) { semPonte = true; }
    }

    private static native boolean pronto();

    private static native void enviar(int botoes, int x1, int y1, int x2, int y2, int gE, int gD);
}
