/*
 * Checks MainActivity's shell from the outside. One test covers the first screen and window
 * styling after a launcher start. Another checks that the manifest routes the USB attach intent to
 * MainActivity through a device filter matching WpxBoard's vendor and product ids. A third checks
 * that the bottom navigation tabs swap in their screens.
 */
package com.example.wpx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.example.wpx_android.board.WpxBoard;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeBelowTheActionBarWithTransparentSystemBars() {
        // A permitted board is present at launch, yet the status must still show the disconnected
        // text, because nothing has connected yet.
        WpxBoard.plugIn(true);
        MainActivity activity = App.launch().get();

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(3, nav.getMenu().size());
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        assertEquals("未连接", App.text(activity, R.id.text_connection_status));
        assertTrue(activity.getSupportActionBar().isShowing());
        // The container is padded by exactly the action bar's height, so its content starts below
        // the bar.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.action_bar_size),
                activity.findViewById(R.id.container).getPaddingTop());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void pluggingTheBoardInOpensMainActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(context.getPackageName());
        // GET_META_DATA is needed so that activityInfo.metaData carries the entry naming the
        // device filter resource.
        ResolveInfo info = context.getPackageManager().resolveActivity(attached, PackageManager.GET_META_DATA);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        // The meta-data value stored under the attach action's key is the resource id of the XML
        // device filter.
        int filter = info.activityInfo.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        XmlResourceParser parser = context.getResources().getXml(filter);
        // Skips the document start and any enclosing tags up to the first usb-device element.
        // getName is null at the document start, which equals fails safely on.
        while (!"usb-device".equals(parser.getName())) {
            parser.next();
        }
        // A default of 0 makes a missing attribute fail the comparison with the board's ids.
        assertEquals(WpxBoard.VENDOR_ID, parser.getAttributeIntValue(null, "vendor-id", 0));
        assertEquals(WpxBoard.PRODUCT_ID, parser.getAttributeIntValue(null, "product-id", 0));
    }

    @Test
    public void tabsShowTheirScreens() {
        WpxBoard.plugIn(true);
        MainActivity activity = App.launch().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);

        nav.setSelectedItemId(R.id.navigation_dashboard);
        // The tab switch posts its fragment work to the main looper, so the looper is idled before
        // the new screen's views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is dashboard fragment", App.text(activity, R.id.text_dashboard));
        assertEquals("Dashboard", activity.getSupportActionBar().getTitle().toString());

        nav.setSelectedItemId(R.id.navigation_notifications);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is notifications fragment", App.text(activity, R.id.text_notifications));
    }
}
