/*
 * Starts the app and drives its navigation drawer through AppHost.menu, recognising each screen by
 * a view id that only that screen has. The menu item at index 5 has to be visible at start and on
 * the map screen, and hidden on the others. Back toggles the drawer, and the screen checked at
 * pause is reopened by a fresh activity.
 */
package ru.zenrevia.barometr;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The drawer: each screen, find with the map only, exit, back, and the screen kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void drawerItemsShowTheirScreensAndFindOnlyWithTheMap() throws Exception {
        StartActyvity activity = AppHost.start().get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Visible at start, as on the map screen.
        assertTrue(nav.getMenu().getItem(5).isVisible());
        String[] titles = {"Записи", "Луна", "Барометр", "Данные", "Карта"};
        int[] views = {R.id.rowsContainer, R.id.moon_calendarView, R.id.drawview, R.id.db_activity_btnExport, R.id.mapView};
        for (int i = 0; i < titles.length; i++) {
            AppHost.menu(activity, titles[i]);
            assertNotNull(titles[i], activity.findViewById(views[i]));
            // Only the fifth title, "Карта", leaves item 5 visible.
            assertEquals(i == 4, nav.getMenu().getItem(5).isVisible());
        }
        AppHost.menu(activity, "Поиск");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_container).getVisibility());
        // Find shows its panel over the current screen and leaves item 0 checked.
        assertTrue(nav.getMenu().getItem(0).isChecked());
        AppHost.menu(activity, "Выход");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOpensAndClosesTheDrawer() throws Exception {
        StartActyvity activity = AppHost.start().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The first back press opens the drawer and the second closes it; 600 ms of frames let
        // each slide finish.
        activity.onBackPressed();
        AppHost.render(activity.getWindow().getDecorView(), 600);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        AppHost.render(activity.getWindow().getDecorView(), 600);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void theScreenCheckedAtPauseOpensOnTheNextStart() throws Exception {
        ActivityController<StartActyvity> app = AppHost.start();
        AppHost.menu(app.get(), "Луна");
        // The activity is destroyed, so the next start can only learn the screen from stored
        // state.
        app.pause().stop().destroy();
        StartActyvity activity = AppHost.start().get();
        // Item 2 is checked and the moon calendar is shown on the fresh start.
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(2).isChecked());
        assertNotNull(activity.findViewById(R.id.moon_calendarView));
    }
}
