package io.github.quararia.strikers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The folder the game works out of: configuration, staged assets and the game data go
 * here, and the paths handed to the native code live under it.
 *
 * With all-files access it is the public {@code Strikers/} folder on shared storage,
 * and whatever was in the app's own external files directory is moved into it.
 * Without the permission, or when that folder cannot be created, it is the app's own
 * external files directory (or the internal files directory if that is unavailable).
 */
final class StrikersHome {
    static final String PASTA = "Strikers";
    private static final String TAG = "strikers";
    private static final String PREFS = "strikers-home";
    private static final String KEY_STAGED_VERSION = "staged-assets-version";

    private StrikersHome() {}

    /** Where the public folder is, or would be, whether or not the permission is held. */
    static File raiz() {
        return new File(Environment.getExternalStorageDirectory(), PASTA);
    }

    /** Resolve the home for this launch. */
    static File homeDir(Context ctx) {
        // With the permission, the public folder is used and the old folder is migrated into it on
        // every launch that resolves here, not only the first.
        if (hasAllFilesAccess()) {
            File pasta = raiz();
            // An existing folder is accepted before mkdirs is tried, because mkdirs returns false
            // for a folder that already exists.
            if (pasta.isDirectory() || pasta.mkdirs()) {
                migrar(ctx, pasta);
                return pasta;
            }
            // The public folder could not be created; fall back to the app's own.
        }
        File home = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not mounted.
        if (home == null) home = ctx.getFilesDir(); // external storage can be unavailable
        // The result is not checked; mkdirs also returns false when the folder already exists.
        home.mkdirs();
        return home;
    }

    /** Whether the game is reading from the public folder rather than its own. */
    static boolean naRaiz(Context ctx) {
        // Nothing is created here, so this is false until homeDir has made the public folder at
        // least once.
        return hasAllFilesAccess() && raiz().isDirectory();
    }

    /** Move whatever is in the app's own folder into the new one. An entry that already
     *  exists in the new folder is kept and the old copy left where it was. */
    private static void migrar(Context ctx, File dest) {
        File antiga = ctx.getExternalFilesDir(null);
        // Comparing with dest keeps the folder from being moved into itself.
        if (antiga == null || !antiga.isDirectory() || antiga.equals(dest)) return;
        File[] itens = antiga.listFiles();
        if (itens == null) return;
        for (File o : itens) mover(o, new File(dest, o.getName()));
    }

    /** Rename where possible; when {@code renameTo} fails (as it does across
     *  filesystems) fall back to copying and deleting the source. */
    private static void mover(File de, File para) {
        // This also covers folders: an existing destination folder is skipped whole, and every
        // child under the old one stays where it was.
        if (para.exists()) return;
        if (de.isDirectory()) {
            if (!para.isDirectory() && !para.mkdirs()) {
                Log.w(TAG, "não deu para criar " + para);
                return;
            }
            File[] filhos = de.listFiles();
            if (filhos != null) for (File f : filhos) mover(f, new File(para, f.getName()));
            // This only succeeds once every child has gone, so a folder with a skipped child is
            // left behind.
            de.delete();
            return;
        }
        if (de.renameTo(para)) return;
        try (InputStream in = new FileInputStream(de); OutputStream out = new FileOutputStream(para)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException e) {
            // A partial copy is removed.
            Log.w(TAG, "não deu para mover " + de + " para " + para, e);
            // Deleting the partial copy matters: the exists() check above would otherwise skip
            // this entry on every later launch.
            para.delete();
            return;
        }
        // The source is deleted only after the whole copy completed.
        de.delete();
    }

    /** Point the native code at {@link #homeDir} and make sure the staged assets and a
     *  default configuration are in it. */
    static void prepare(Context ctx) {
        File home = homeDir(ctx);

        // Every value is set with overwrite, so a later call in the same process replaces it.
        setenv("STRIKERS_HOME", home.getAbsolutePath());
        stageAssets(ctx, home);
        writeDefaultConfig(ctx, home);

        // Game data found on shared storage is used only if the home has none.
        String publica = findInPublicFolders();
        // When the home has data, STRIKERS_DATA is not set here, and a value already in the
        // process environment is left as it was.
        if (!hasGameDataInHome(home) && publica != null) {
            setenv("STRIKERS_DATA", publica);
        }
        setenv("STRIKERS_LOG", new File(home, "strikers-log.txt").getAbsolutePath());
        setenv("STRIKERS_PROBE_WIDEN", "1");
        prepararDriver(ctx);
    }

    /** Tell the native code where the Vulkan hook lives and, if a custom driver is
     *  chosen and installed, where that driver is. */
    private static void prepararDriver(Context ctx) {
        setenv("STRIKERS_VK_HOOK_DIR", ctx.getApplicationInfo().nativeLibraryDir);
        // A null result leaves STRIKERS_VK_DRIVER_DIR and STRIKERS_VK_DRIVER unset by this call,
        // and the system driver applies.
        Drivers.Driver d = Drivers.porId(ctx, new Preferencias(ctx).texto(Preferencias.DRIVER));
        if (d == null) {
            Log.i(TAG, "driver de vídeo: o do sistema");
            return;
        }
        // The driver's folder, with a trailing slash, and its library name.
        setenv("STRIKERS_VK_DRIVER_DIR", d.pasta.getAbsolutePath() + "/");
        setenv("STRIKERS_VK_DRIVER", d.soname);
    }

    /** Whether there is game data in the home folder or on shared storage. */
    static boolean hasGameData(Context ctx) {
        // homeDir can create the public folder and run the migration, so this check has side
        // effects.
        return hasGameDataInHome(homeDir(ctx)) || findInPublicFolders() != null;
    }

    /** The path of the game data a launch would use, or {@code null} if there is none. */
    static String describeGameData(Context ctx) {
        File home = homeDir(ctx);
        File files = new File(home, "files");
        // This order follows prepare: a files folder in the home, then a disc image in the home,
        // then shared storage.
        if (new File(files, "common.ini").exists()) return files.getAbsolutePath();
        File disco = firstDiscImage(home);
        if (disco != null) return disco.getAbsolutePath();
        return findInPublicFolders();
    }

    /**
     * The two accepted layouts: a {@code files} folder with a {@code common.ini} in
     * it, or a disc image in the folder.
     */
    private static boolean hasGameDataInHome(File home) {
        return new File(home, "files/common.ini").exists() || firstDiscImage(home) != null;
    }

    private static void setenv(String name, String value) {
        try {
            Os.setenv(name, value, true /* overwrite */);
            Log.i(TAG, name + "=" + value);
        } catch (ErrnoException e) {
            Log.e(TAG, "setenv " + name + " failed", e);
        }
    }

    /**
     * Copy {@code assets/input-prompts} into the home folder, once per version of the
     * app, or again if the staged copy is missing.
     */
    private static void stageAssets(Context ctx, File home) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long versao = versionCode(ctx);
        // versionCode returns -1 when it cannot read the version, which equals the default, so
        // staging is then skipped whenever the marker file exists. Only that one file is checked,
        // not the rest of the tree.
        if (prefs.getLong(KEY_STAGED_VERSION, -1) == versao
                && new File(home, "input-prompts/LICENSE-Kenney.txt").exists()) {
            return;
        }
        try {
            copyAssetTree(ctx.getAssets(), "input-prompts", new File(home, "input-prompts"));
            // The version is recorded only after the whole tree copied, so a failed copy is
            // retried on the next launch.
            prefs.edit().putLong(KEY_STAGED_VERSION, versao).apply();
        } catch (IOException e) {
            Log.w(TAG, "could not stage input-prompts", e);
        }
    }

    private static long versionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * {@link AssetManager#list} cannot say whether something is a file or a folder, so
     * an empty listing is treated as a file.
     */
    private static void copyAssetTree(AssetManager am, String path, File dest) throws IOException {
        String[] kids = am.list(path);
        // An empty asset folder also lands here and is opened as a file.
        if (kids == null || kids.length == 0) {
            copyAssetFile(am, path, dest);
            return;
        }
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("could not create " + dest);
        }
        // Asset paths are always joined with a forward slash, whatever the platform separator.
        for (String k : kids) copyAssetTree(am, path + "/" + k, new File(dest, k));
    }

    private static void copyAssetFile(AssetManager am, String path, File dest) throws IOException {
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("could not create " + dir);
        }
        byte[] buf = new byte[64 * 1024];
        // FileOutputStream truncates an existing file, so restaging replaces earlier copies. Files
        // no longer among the assets are not removed.
        try (InputStream in = am.open(path); OutputStream out = new FileOutputStream(dest)) {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    /**
     * Write a default strikers.ini if there is none; an existing file is never
     * overwritten.
     */
    private static void writeDefaultConfig(Context ctx, File home) {
        File ini = new File(home, "strikers.ini");
        // An existing file is kept even if it is empty.
        if (ini.exists()) return;
        String texto =
                "# Super Mario Strikers, native port: Android settings.\n"
              + "#\n"
              + "# Every key here is also an environment variable with a STRIKERS_ prefix, and the\n"
              + "# desktop port's strikers.ini.example documents the full set. This file is written\n"
              + "# once, on first run, and never overwritten: it is yours to edit.\n\n"
              + "# Where the game data is. Left unset, the game looks for a `files` folder or a\n"
              + "# disc image (.iso, .gcm, .ciso, .gcz) in this same directory:\n"
              + "#   " + home.getAbsolutePath() + "\n"
              + "#data =\n\n"
              + "# Only three keys are set here, and each is set because Android differs, not\n"
              + "# because the port's own default is wrong. Everything else is left at it.\n\n"
              + "# Vulkan is the only backend Dawn has on Android. `auto` would land here anyway;\n"
              + "# it is written out so the answer is in the file rather than in someone's head.\n"
              + "backend = vulkan\n\n"
              + "# The game's own pace is 60. A phone panel that refreshes at 120 would otherwise\n"
              + "# have the limiter follow it, which is twice the GPU work, twice the heat and\n"
              + "# twice the battery for a simulation that still steps 60 times a second.\n"
              + "fps_limit = 60\n\n"
              + "# Fifo blocks and lets the GPU idle between frames. On a battery that is the point.\n"
              + "vsync = 1\n\n"
              + "# Left at their defaults, and here only so they are easy to find. Internal render\n"
              + "# resolution follows the window, which on a phone is the panel itself; multisampling\n"
              + "# is off; anisotropic filtering is 16x. On a device that runs warm, res_scale is the\n"
              + "# one worth turning down first.\n"
              + "#res_scale = 1.5\n"
              + "#msaa = 4\n"
              + "#aniso = 4\n\n"
              + "# The on-screen controls, which exist only on Android. They hide themselves while a\n"
              + "# real controller is connected; 0 here turns them off for good.\n"
              + "#touch = 0\n";
        try (OutputStream out = new FileOutputStream(ini)) {
            out.write(texto.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "could not write " + ini, e);
        }
    }

    // Folders on shared storage searched for game data, relative to its root.
    private static final String[] PUBLIC_FOLDERS = {
        "", "strikers", "Games/Strikers", "ROMs/GameCube", "Download",
    };

    /** The first game data found in one of {@link #PUBLIC_FOLDERS}, or {@code null};
     *  searched only with all-files access. */
    private static String findInPublicFolders() {
        if (!hasAllFilesAccess()) return null;
        File raiz = Environment.getExternalStorageDirectory();
        // The first match wins, in array order. Within one folder, files/common.ini beats a disc
        // image.
        for (String rel : PUBLIC_FOLDERS) {
            // The empty entry stands for the root itself.
            File base = rel.isEmpty() ? raiz : new File(raiz, rel);
            if (new File(base, "files/common.ini").exists()) {
                return new File(base, "files").getAbsolutePath();
            }
            File disco = firstDiscImage(base);
            if (disco != null) return disco.getAbsolutePath();
        }
        return null;
    }

    /** The file with a disc-image extension whose name sorts first, ignoring case, or
     *  {@code null}. */
    private static File firstDiscImage(File home) {
        File[] files = home.listFiles();
        if (files == null) return null;
        File melhor = null;
        for (File f : files) {
            // Folders named like disc images are skipped.
            if (!f.isFile()) continue;
            String n = f.getName().toLowerCase(Locale.ROOT);
            if ((n.endsWith(".iso") || n.endsWith(".gcm") || n.endsWith(".ciso") || n.endsWith(".gcz"))
                    && (melhor == null || f.getName().compareToIgnoreCase(melhor.getName()) < 0)) {
                melhor = f;
            }
        }
        return melhor;
    }

    /**
     * Whether the app may access all files on shared storage. Always true before
     * Android 11.
     */
    static boolean hasAllFilesAccess() {
        // Below API 30 there is no all-files permission to ask for, so this returns true without
        // checking any other storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        return Environment.isExternalStorageManager();
    }
}
