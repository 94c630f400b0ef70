package ru.zenrevia.barometr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The app's start, as the README runs it: the launcher opens StartActyvity on its first screen,
 * the map; what it shows is printed and saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    @Test
    public void launcherOpensTheMapScreen() throws Exception {
        StartActyvity activity = AppHost.start().get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // On start the first drawer item, the map, must be the checked one.
        assertEquals("Карта", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals(true, nav.getMenu().getItem(0).isChecked());
        final MapView map = (MapView) activity.findViewById(R.id.mapView);
        assertNotNull(map);
        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only because start() ran setup, which lays it out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // a first drawing asks for the tiles, which the server stand-in sends to other threads
        screen.draw(new Canvas(shot));
        // Ten rounds of 300 ms, about 3 s. Each idle delivers the tiles the other threads
        // finished, and each draw paints them into the shot.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(300);
            AppHost.idle();
            screen.draw(new Canvas(shot));
        }
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + nav.getMenu().getItem(0).getTitle() + ", map centre " + map.getMapCenter()
                + ", zoom " + map.getZoomLevel() + "; screenshot " + file.getAbsolutePath());
    }
}
