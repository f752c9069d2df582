/*
 * Checks window-layout subscription sharing, display-feature dispatch, the fold predicate, system
 * bar helpers and bitmap decoding against Robolectric activities. FakeComponent only records the
 * listener objects it is given, so a test can invoke the registered consumer itself and compare
 * what was added with what was removed. recorder wraps a list in a kind-1 DisplayFeaturesConsumer
 * that appends each LayoutInfo it receives.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import androidx.window.extensions.layout.DisplayFeature;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;
import androidx.window.sidecar.SidecarDisplayFeature;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WindowAndBitmapTest {
    /** Records the listeners the adapter registers and removes. */
    public static class FakeComponent implements WindowLayoutComponent {
        public final List<Object> added = new ArrayList<>(), removed = new ArrayList<>();

        public void addWindowLayoutInfoListener(Activity a, Consumer<WindowLayoutInfo> c) { added.add(c); }

        public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> c) { removed.add(c); }
    }

    private static DisplayFeaturesConsumer recorder(List<LayoutInfo> into) {
        return new DisplayFeaturesConsumer(1, (LayoutInfoListener) into::add);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void layoutAdapterSharesOneSubscriptionPerActivity() {
        Activity activity = activity();
        FakeComponent component = new FakeComponent();
        WindowLayoutAdapter adapter = new WindowLayoutAdapter(component, new ListenerAdapter());
        CallbackExecutor exec = Runnable::run;
        List<LayoutInfo> a = new ArrayList<>(), b = new ArrayList<>(), c = new ArrayList<>();
        DisplayFeaturesConsumer ca = recorder(a), cb = recorder(b);
        // The first consumer for an activity registers one listener with the component; feeding
        // that listener an empty WindowLayoutInfo reaches ca as a LayoutInfo with no features.
        adapter.addListener(activity, exec, ca);
        assertEquals(1, component.added.size());
        ((Consumer<Object>) component.added.get(0)).accept(new WindowLayoutInfo(List.of()));
        assertEquals(0, a.get(0).getDisplayFeatures().size());
        // A second consumer for the same activity adds no registration and at once receives the
        // very LayoutInfo object ca got.
        adapter.addListener(activity, exec, cb);
        assertEquals(1, component.added.size());
        assertSame(a.get(0), b.get(0));
        // The subscription lives until its last consumer leaves: removing ca keeps it, and
        // removing cb unregisters the same listener object that was added.
        adapter.removeListener(ca);
        assertTrue(component.removed.isEmpty());
        adapter.removeListener(cb);
        assertEquals(component.added, component.removed);
        // No activity: no registration, an empty layout at once; unknown callbacks are ignored.
        adapter.addListener(activity.getApplicationContext(), exec, recorder(c));
        assertEquals(1, component.added.size());
        assertEquals(0, c.get(0).getDisplayFeatures().size());
        adapter.removeListener(recorder(c));
        assertEquals(1, component.removed.size());
    }

    @Test
    public void displayFeaturesConsumerDispatchesByKind() {
        DisplayFeature fold = () -> new Rect(0, 10, 100, 12);
        LayoutInfo info = new LayoutInfo(List.of(fold));
        LayoutView view = new LayoutView(activity());
        // Kind 0 with a LayoutView stores the feature list in the view, while kind 1 hands the
        // whole LayoutInfo to the listener; an argument that is not a LayoutInfo fails a cast
        // inside accept.
        new DisplayFeaturesConsumer(0, view).accept(info);
        assertEquals(List.of(fold), view.displayFeatures);
        List<LayoutInfo> got = new ArrayList<>();
        recorder(got).accept(info);
        assertEquals(List.of(info), got);
        assertThrows(ClassCastException.class, () -> recorder(got).accept("x"));
    }

    @Test
    public void foldPredicateMatchesFoldAndHinge() {
        // Of types 0 to 3, only 1 and 2 (TYPE_FOLD and TYPE_HINGE in the sidecar class) match, and
        // an argument that is not a feature throws.
        for (int type = 0; type < 4; type++) {
            SidecarDisplayFeature f = new SidecarDisplayFeature();
            f.setType(type);
            assertEquals(type == 1 || type == 2, FoldFeaturePredicate.INSTANCE.invoke((Object) f));
        }
        assertThrows(ClassCastException.class, () -> FoldFeaturePredicate.INSTANCE.invoke((Object) "x"));
    }

    @Test
    public void systemBarAppearance() {
        Window window = activity().getWindow();
        View decor = window.getDecorView();
        window.addFlags(0x04000000); // FLAG_TRANSLUCENT_STATUS
        decor.setSystemUiVisibility(0x10);
        LightStatusBarStyle style = new LightStatusBarStyle(window);
        // Turning light status bars on clears the translucent flag, sets window flag 0x80000000
        // and ORs 0x2000 into the visibility while keeping 0x10, giving 0x2010; turning it off
        // removes only 0x2000.
        style.setLightStatusBars(true);
        int flags = window.getAttributes().flags;
        assertEquals(0, flags & 0x04000000);
        assertEquals(0x80000000, flags & 0x80000000);
        assertEquals(0x2010, decor.getSystemUiVisibility());
        style.setLightStatusBars(false);
        assertEquals(0x10, decor.getSystemUiVisibility());
        assertEquals(flags, window.getAttributes().flags);

        WindowInsetsController controller = window.getInsetsController();
        // Appearance 24 is 8 | 16: clearing light status bars drops 8 to leave 16, setting light
        // navigation bars changes nothing since 16 is already set, and clearing it gives 0.
        controller.setSystemBarsAppearance(24, 24);
        SystemBarsHelper.clearLightStatusBars(controller);
        assertEquals(16, controller.getSystemBarsAppearance());
        SystemBarsHelper.setLightNavigationBars(controller);
        assertEquals(16, controller.getSystemBarsAppearance());
        SystemBarsHelper.clearLightNavigationBars(controller);
        assertEquals(0, controller.getSystemBarsAppearance());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapDecoderRotatesAndTransforms() {
        // A 4x2 blue image with one red pixel at (0,0), encoded as PNG, is the input for every
        // decode.
        Bitmap image = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        image.setPixel(0, 0, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteBuffer buffer = ByteBuffer.wrap(png.toByteArray());
        ImageHeader header = new ImageHeader();
        header.rotation = 90;
        Bitmap rotated = new BitmapDecoder((buf, h) -> null, 0).decode(buffer, header);
        // A 90-degree rotation swaps the size to 2x4, and the buffer's position is still 0
        // afterwards, so the same buffer is decoded again below.
        assertEquals(List.of(2, 4, 0), List.of(rotated.getWidth(), rotated.getHeight(), buffer.position()));
        header.rotation = 0;
        Bitmap plain = new BitmapDecoder((buf, h) -> null, 0).decode(buffer, header);
        assertEquals(List.of(4, 2), List.of(plain.getWidth(), plain.getHeight()));

        header.transform = new Matrix();
        header.transform.setScale(-1, 1);
        // Scaling x by -1 moves the red pixel from x 0 to x 3 of the width-4 image.
        Bitmap mirrored = new BitmapDecoder((buf, h) -> image, 1).decode(buffer, header);
        assertEquals(Color.RED, mirrored.getPixel(3, 0));
        assertEquals(Color.BLUE, mirrored.getPixel(0, 0));
        // With second argument 1, a callback that returns null makes decode return null, while
        // with 0 the same kind of callback still gave decoded PNGs above; with 0, bytes that are
        // not an image give null.
        assertNull(new BitmapDecoder((buf, h) -> null, 1).decode(buffer, header));
        header.rotation = 90;
        assertNull(new BitmapDecoder((buf, h) -> null, 0).decode(ByteBuffer.wrap(new byte[] {1, 2, 3}), header));
    }
}
