/*
 * Boots MainActivity under Robolectric on a 360 x 640 dp xhdpi screen and checks that the
 * launcher's list is visible and that the categories held in UIApplication.listOfAllCategories
 * also appear as texts on screen.
 */
package com.renrimex;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    /** The start: the application and its launcher come up on the category grid from assets. */
    @Test
    public void launcherShowsCategoriesFromAssets() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestScreens.settle(1000);

        RecyclerView list = home.findViewById(R.id.rvContent);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The count and the first name pin both how many categories were read and their order,
        // while the check below finds the texts anywhere in the view tree, in any order.
        assertEquals(3, UIApplication.listOfAllCategories.size());
        assertEquals("Animals", UIApplication.listOfAllCategories.get(0).categoryName);
        assertTrue(TestScreens.texts(home.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("Animals", "Flowers", "Cities")));
    }
}
