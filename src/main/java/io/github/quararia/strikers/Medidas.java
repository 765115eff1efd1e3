package io.github.quararia.strikers;

/**
 * Leitura, de Java, dos contadores da biblioteca nativa.
 */
final class Medidas {

    /** Índices do vetor preenchido por lerTudo. */
    static final int FPS_CENTESIMOS = 0;
    static final int QUADRO_US = 1;
    static final int OCUPADO_US = 2;
    static final int OCUPADO_P95_US = 3;
    static final int PIOR_US = 4;
    static final int QUADROS = 5;
    static final int EM_PARTIDA = 6;
    /**
     * QUANTIDADE is the number of indices above and the length lerTudo fills. contratoConfere
     * passes only when the native side reports this same count.
     */
    static final int QUANTIDADE = 7;

    /**
     * Set on the first UnsatisfiedLinkError. From then on both methods return false without
     * calling native code again.
     */
    private static boolean semPonte;

    private Medidas() {}

    /**
     * True só quando a biblioteca nativa declara a mesma quantidade de contadores
     * que este lado espera.
     */
    static boolean contratoConfere() {
        if (semPonte) {
            return false;
        }
        try {
            // A count mismatch returns false without setting semPonte, so later calls still reach
            // native code.
            return quantidade() == QUANTIDADE;
        } catch (UnsatisfiedLinkError ausente) {
            semPonte = true;
            return false;
        }
    }

    /**
     * @param saida QUANTIDADE posições, preenchidas com os valores de agora.
     * @return false quando a ponte nativa não está disponível; depois da primeira
     *         falha não volta a tentar.
     */
    static boolean ler(long[] saida) {
        if (semPonte) {
            return false;
        }
        try {
            return lerTudo(saida);
        } catch (UnsatisfiedLinkError ausente) {
            semPonte = true;
            return false;
        }
    }

    private static native int quantidade();
    private static native boolean lerTudo(long[] saida);
}
