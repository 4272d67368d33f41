package xyz.dranerex.custombatterymeter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import xyz.dranerex.custombatterymeter.xposed.ModuleResources;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a fresh process for each test (Robolectric keeps static state between tests), the
 * main looper, and drawing a view into a bitmap.
 */
final class Hosts {

    /**
     * Clears what an earlier test or load left behind: the DisplayConfig values, the
     * SettingsManager and ModuleResources statics, and every hook XposedBridge holds, so a later
     * load registers its hooks afresh.
     */
    static void freshProcess() throws Exception {
        DisplayConfig.scaleFactor = 1f;
        DisplayConfig.textTopY = 0;
        DisplayConfig.forcePowerSave = false;
        DisplayConfig.miuiPercentInside = false;
        setStatic(SettingsManager.class, "instance", null);
        setStatic(ModuleResources.class, "appContext", null);
        ((Map<?, ?>) getStatic(XposedBridge.class, "hooks")).clear();
    }

    static void idle() {
        // Runs the main-looper tasks due within the next second, including briefly delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The second of two frames, so that it has any relayout the first one asked for. */
    static Bitmap draw(View view) {
        Bitmap bitmap = null;
        for (int frame = 0; frame < 2; frame++) {
            idle();
            // At least 1 pixel each way, since createBitmap rejects a zero width or height before
            // the first layout.
            bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /** A canvas that keeps the texts drawn on it and counts the paths. */
    static class RecordingCanvas extends Canvas {
        final List<String> texts = new java.util.ArrayList<>();
        int paths;

        RecordingCanvas() {
            // Gives the canvas a 200×100 target; the recorded calls never draw on it.
            super(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        }

        /**
         * Only this String overload of drawText is recorded; other overloads still draw normally.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // Paths are counted but not drawn.
            paths++;
        }
    }

    private static Field field(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        // Needed to read and write private statics.
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(Class<?> clazz, String name) throws Exception {
        return field(clazz, name).get(null);
    }

    private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        field(clazz, name).set(null, value);
    }
}
