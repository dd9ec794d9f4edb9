/*
 * Each test sets the manufacturer and brand through ShadowBuild, then builds PushCenter with a
 * Xiaomi and a Meizu service and lets BrandSelector choose, checking the chosen service's name and
 * the push name.
 */
package com.fenlanix.push_library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenlanix.push_library.platform.meizu.MeizuPushManager;
import com.fenlanix.push_library.platform.mipush.XiaomiPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

/** PushCenter picks the vendor push service that belongs to the phone's ROM. */
@RunWith(RobolectricTestRunner.class)
public class PushCenterBrandTest {

    private PushCenter centerWithVendors() {
        Application app = RuntimeEnvironment.getApplication();
        PushCenter center = PushCenter.getInstance();
        center.addService(new XiaomiPushManager(app, "2882303761517", "5601751"));
        center.addService(new MeizuPushManager(app, "110001", "b0c1d2e3"));
        // Selection runs after the Build fields are set, so the selector sees the brand of the
        // current test.
        center.selectService(new PushCenter.BrandSelector());
        return center;
    }

    @Test
    public void xiaomiRomGetsMiPush() {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setBrand("Redmi");
        PushCenter center = centerWithVendors();
        // The push name is the service name, an underscore and the default locale's language, e.g.
        // xiaomi_en under an English locale.
        assertEquals("xiaomi_" + Locale.getDefault().getLanguage(), center.getPushName());
        assertEquals("xiaomi", center.getCurrentService().getName());
    }

    @Test
    public void meizuRomGetsMeizuPush() {
        ShadowBuild.setManufacturer("Meizu");
        ShadowBuild.setBrand("meizu");
        PushCenter center = centerWithVendors();
        // Only the prefix is checked, so the test holds under any locale.
        assertTrue(center.getPushName().startsWith("meizu_"));
        assertEquals("meizu", center.getCurrentService().getName());
    }
}
