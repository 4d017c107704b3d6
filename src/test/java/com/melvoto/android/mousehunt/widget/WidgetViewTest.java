/*
 * Renders WidgetView directly from a WidgetStateObject built by WidgetStateObjectTest.user,
 * without the service, and checks the text on each widget size. Each render call moves to the next
 * page, so repeated calls walk through the pages of a hunt result.
 */
package com.melvoto.android.mousehunt.widget;

import static com.melvoto.android.mousehunt.TestHost.text;
import static com.melvoto.android.mousehunt.widget.WidgetStateObjectTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetViewTest extends WidgetsPlaced {

    private void show(String outcome, int nextHornSecs) throws Exception {
        WidgetView.configure(new WidgetStateObject(user(outcome, nextHornSecs)));
    }

    @Test
    public void resultPagesRotateOnEachRender() throws Exception {
        // The regular widget alternates two lines, while the small one cycles four pages and is
        // back on Missed! at the fifth render.
        show("catchfailuredamage", 900);
        String[] regular = {"An Eel stole my bait without setting off my trap!", "Eel also stole 1 Cheddar!"};
        String[] small = {"Missed!", "Eel", "Stole", "1 Cheddar", "Missed!"};
        for (int page = 0; page < small.length; page++) {
            WidgetView.render();
            assertEquals(regular[page % 2], text(ids[0]));
            assertEquals(small[page], text(ids[1]));
        }

        show("catchsuccessloot", 900);
        String[] caught = {"Caught!", "Eel", "2 items looted", "40 Gold", "150 Points"};
        for (String page : caught) {
            WidgetView.render();
            assertEquals(page, text(ids[1]));
        }
        // While result pages rotate, the next render is due 2 seconds later.
        assertEquals(2, WidgetView.getDelaySecs());
    }

    @Test
    public void resultGivesWayToTheCountdownAt885Seconds() throws Exception {
        // 890 s left means 10 s have passed since a 900 s horn, so the result still shows; at 885
        // s the countdown takes over and renders each second.
        show("catchsuccess", 890);
        WidgetView.render();
        assertEquals("Caught!", text(ids[1]));

        show("catchsuccess", 885);
        WidgetView.render();
        assertTrue(text(ids[0]), text(ids[0]).matches("14:4\\d"));
        assertEquals(text(ids[0]), text(ids[2]));
        assertEquals(1, WidgetView.getDelaySecs());
    }
}
