package io.github.quararia.strikers;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;

import java.io.RandomAccessFile;

/**
 * Uma barra de contadores em colunas, separados por uma linhazinha, num painel
 * preto translúcido: {@code FPS}, {@code QUADRO} (em ms), {@code CPU} (em ms),
 * {@code GPU} (%), {@code RAM} (%), {@code TEMP} (°C). A GPU vem do {@code kgsl}
 * do Adreno. No rodapé, o modelo do SoC.
 */
public class HudView extends View {

    private static final int VERDE = 0xFF3DDC84;
    private static final int CIANO = 0xFF3FC7E8;
    private static final int AMARELO = 0xFFF2C037;
    private static final int LARANJA = 0xFFFF8A3D;

    private static final String[] ROTULOS = {"FPS", "QUADRO", "CPU", "GPU", "RAM", "TEMP"};
    private static final String[] UNIDADES = {"", "MS", "MS", "%", "%", "°C"};
    private static final int[] CORES = {VERDE, CIANO, CIANO, AMARELO, AMARELO, LARANJA};
    private static final int APAGADO = 0xFF9AA3AD;
    private int recuoCima;

    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rotulo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numero = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unidade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF caixa = new RectF();

    private String fps = "--";
    private String quadro = "--";
    private String cpu = "--";       // tempo de CPU por quadro
    private String ram = "--";       // % de memória usada
    private String temp = "--";      // °C da CPU
    private String gpu = "--";       // % da GPU
    private final String soc;        // modelo do SoC
    /**
     * Only slots 0 to 2 are read. Slot 0 is FPS times 100, slot 1 is the frame time in µs, and
     * slot 2 is the CPU time in µs.
     */
    private final long[] medidas = new long[Medidas.QUANTIDADE];
    private final Handler relogio = new Handler(Looper.getMainLooper());

    public HudView(Context c) {
        super(c);

        rotulo.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        rotulo.setTextAlign(Paint.Align.CENTER);

        numero.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        numero.setTextAlign(Paint.Align.CENTER);
        numero.setColor(0xFFFFFFFF);

        unidade.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        unidade.setTextAlign(Paint.Align.CENTER);
        unidade.setColor(APAGADO);

        // Modelo do SoC a partir do Android 12 (API 31); antes disso, ou se
        // desconhecido, o Build.HARDWARE.
        soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != null
                && !"unknown".equals(Build.SOC_MODEL)
                ? Build.SOC_MODEL : Build.HARDWARE;

        // Atualiza a cada 250 ms.
        relogio.post(new Runnable() {
            private int volta;

            @Override
            public void run() {
                lerJogo();
                // The counter starts at 0, so system stats are read on the first tick and then
                // every 4th tick of 250 ms.
                if (volta++ % 4 == 0) lerSistema(); // 1 Hz
                invalidate();
                // The loop reposts itself and stops only when onDetachedFromWindow clears the
                // Handler. It starts in the constructor, even before attach.
                relogio.postDelayed(this, 250);
            }
        });
    }

    /**
     * Recua a barra para BAIXO das barras do sistema e do recorte da tela.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            recuoCima = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()).top;
        else {
            @SuppressWarnings("deprecation")
            int topo = insets.getSystemWindowInsetTop();
            recuoCima = topo;
        }
        // The inset is only stored for recuoDoTopo. The view does not pad its own drawing by it.
        requestLayout();
        return insets;
    }

    @Override
    protected void onDetachedFromWindow() {
        relogio.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private void lerJogo() {
        if (!Medidas.contratoConfere() || !Medidas.ler(medidas)) {
            // Only the game counters reset to "--". GPU, RAM and TEMP keep their last readings.
            fps = cpu = quadro = "--";
            return;
        }
        long tQuadro = medidas[Medidas.QUADRO_US]; // microseg
        float fpsTaxa = medidas[Medidas.FPS_CENTESIMOS] / 100.0f;
        // Example: 5994 becomes "59.9" and 12000 becomes "120". String.format uses the default
        // locale, so the decimal separator can be a comma.
        fps = fpsTaxa >= 100 ? String.format("%.0f", fpsTaxa)
                : String.format("%.1f", fpsTaxa);
        // Example: 16667 µs becomes "16.7". A frame time of 0 shows "--".
        quadro = tQuadro > 0 ? String.format("%.1f", tQuadro / 1000.0f) : "--";
        cpu = String.format("%.2f", medidas[Medidas.OCUPADO_US] / 1000.0f);
    }

    private void lerSistema() {
        ActivityManager gMem =
                (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (gMem != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            gMem.getMemoryInfo(mi);
            if (mi.totalMem > 0)
                ram = Long.toString(Math.round((mi.totalMem - mi.availMem) * 100f / mi.totalMem));
        }
        temp = lerTemperatura();
        gpu = lerGpu();
    }

    /**
     * A temperatura, em °C, da zona térmica da CPU.
     */
    private String lerTemperatura() {
        // Primeira zona térmica de CPU/SoC com leitura plausível.
        for (int i = 0; i < 16; i++) {
            String tipo = lerArquivo("/sys/class/thermal/thermal_zone" + i + "/type");
            if (tipo == null) continue;
            tipo = tipo.toLowerCase();
            if (!(tipo.contains("cpu") || tipo.contains("soc")
                    || tipo.contains("tsens") || tipo.contains("ap"))) continue;
            String bruto = lerArquivo("/sys/class/thermal/thermal_zone" + i + "/temp");
            if (bruto == null) continue;
            try {
                float c = Float.parseFloat(bruto.trim());
                // Example: 45000 is read as 45 °C. A value outside 10 to 150 skips to the next
                // zone, and at most 16 zones are tried.
                if (c > 1000) c /= 1000; // em milésimos de °C
                if (c > 10 && c < 150) return String.format("%.0f", c);
            } catch (NumberFormatException ignorada) {
            }
        }
        return "--";
    }

    /**
     * A utilização, em %, da GPU Adreno, via kgsl: a razão entre o tempo
     * ocupado e o total.
     */
    private String lerGpu() {
        String bruto = lerArquivo("/sys/class/kgsl/kgsl-3d0/gpubusy"); // "<ocupado> <total>"
        if (bruto == null) return "--";
        String[] p = bruto.trim().split("\\s+");
        if (p.length < 2) return "--";
        try {
            long ocupado = Long.parseLong(p[0]);
            long total = Long.parseLong(p[1]);
            // Example: "300 1200" gives 25. A total of 0 gives "--".
            return total <= 0 ? "--" : Long.toString(Math.round(100f * ocupado / total));
        } catch (NumberFormatException nf) {
            return "--";
        }
    }

    private static String lerArquivo(String caminho) {
        try (RandomAccessFile r = new RandomAccessFile(caminho, "r")) {
            // Only the first line is read. A missing file, a denied read or any other error gives
            // null.
            return r.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    private String valor(int coluna) {
        switch (coluna) {
            case 0:
                return fps;
            case 1:
                return quadro;
            case 2:
                return cpu;
            case 3:
                return gpu;
            case 4:
                return ram;
            default:
                return temp;
        }
    }

    @Override
    protected void onMeasure(int lMax, int aMax) {
        float d = getResources().getDisplayMetrics().density;
        // The measure specs are ignored. Six columns give (24 + 76 × 6) = 480 dp by 88 dp.
        setMeasuredDimension(
                Math.round((24 + 76f * ROTULOS.length) * d),
                Math.round(88 * d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        float larg = getWidth();
        float alt = getHeight();

        // o vidro escuro, cantinhos redondos, e uma bordinha clara.
        caixa.set(0, 0, larg, alt);
        float raio = 17 * d;
        tinta.setColor(0xD9000000);
        canvas.drawRoundRect(caixa, raio, raio, tinta);
        tinta.setStyle(Paint.Style.STROKE);
        tinta.setStrokeWidth(Math.max(1f, d));
        tinta.setColor(0x33FFFFFF);
        canvas.drawRoundRect(caixa, raio, raio, tinta);
        // tinta is shared, and the next frame starts with a fill.
        tinta.setStyle(Paint.Style.FILL);

        rotulo.setTextSize(12 * d);
        numero.setTextSize(29 * d);
        unidade.setTextSize(10 * d);

        // Colunas de largura igual, com 12dp de margem de cada lado.
        float recuoDir = 24 * d;
        float margem = 12 * d;
        // The 24 dp reserve is split as 12 dp of margin on each side. At a width of 480 dp, each
        // column is 76 dp.
        float passo = (larg - recuoDir) / ROTULOS.length;
        for (int i = 0; i < ROTULOS.length; i++) {
            float centro = margem + (i + 0.5f) * passo;
            // separador: um tracinho vertical entre as colunas.
            if (i > 0) {
                tinta.setColor(0x26FFFFFF);
                float x = margem + i * passo;
                canvas.drawRect(x - 0.5f * d, 16 * d, x + 0.5f * d, alt - 16 * d, tinta);
            }

            rotulo.setColor(CORES[i]);
            canvas.drawText(ROTULOS[i], centro, 24 * d, rotulo);
            canvas.drawText(valor(i), centro, 57 * d, numero);
            if (!UNIDADES[i].isEmpty())
                canvas.drawText(UNIDADES[i], centro, 75 * d, unidade);
        }

        // Rodapé: o modelo do SoC, no canto direito.
        unidade.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(soc, larg - margem, alt - 4 * d, unidade);
        unidade.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Quanto a barra andou para BAIXO da borda do topo, em px.
     */
    int recuoDoTopo() {
        return recuoCima;
    }
}
