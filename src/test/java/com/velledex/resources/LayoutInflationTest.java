package com.velledex.resources;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.androidproxylib.Resources2;
import com.velledex.cacheengine.preference.ReadOnlyMultiSelectListPreference;
import com.velledex.cacheengine.widget.CacheFrontButton;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * The screens find their views by the holders' ids and cast them; a missing id or another view type
 * makes the screen throw when it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutInflationTest {

    /**
     * Inflation uses the app's theme because AppCompat and Material views throw when their theme
     * attributes are missing.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // With a null parent the inflated root itself is returned, and its own layout params are
        // ignored.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    private static void assertView(View root, int id, Class<?> type) {
        View view = root.findViewById(id);
        // The id's entry name is the failure message, so a failure says which view is missing.
        assertNotNull(root.getResources().getResourceEntryName(id), view);
        // isInstance lets a subclass of the expected type pass.
        assertTrue(root.getResources().getResourceEntryName(id) + " is " + view.getClass(), type.isInstance(view));
    }

    @Test
    public void everyLayoutTheCodeNamesInflates() throws Exception {
        // These layouts host preference fragments; their preference XML is checked in the last
        // test.
        Set<String> hostingPreferenceFragments = new HashSet<>(Arrays.asList("simple_data_saver_activity",
                "simple_secure_wifi_activity", "simple_safe_web_activity", "simple_wifi_boost_activity"));
        // Both spellings of each holder are scanned. getInt(null) needs every public field to be a
        // static int.
        for (Class<?> holder : new Class<?>[] {AppResources.Layout.class, AppResources.layout.class,
                ResourceIds.Layout.class, ResourceIds.layout.class}) {
            for (Field field : holder.getFields()) {
                if (!hostingPreferenceFragments.contains(field.getName())) {
                    // A missing or broken layout throws here, and the field name is kept as the
                    // message.
                    assertNotNull(field.getName(), inflate(field.getInt(null)));
                }
            }
        }
    }

    @Test
    public void launcherLayoutHoldsTheFeatureButtonsInsideTheListTheFrontScreenRebuilds() {
        View front = inflate(R.layout.simple_cache_front_activity);
        ViewGroup main = front.findViewById(AppResources.Id.main_layout);
        // CacheFrontView empties main_layout and adds these views back, so they must be its children.
        for (int id : new int[] {AppResources.Id.secure_wifi_button, AppResources.Id.data_saver_button,
                AppResources.Id.safe_web_button, AppResources.Id.wifi_boost_button,
                AppResources.Id.premiumTitleLayout, AppResources.Id.descriptionLayout}) {
            // The parent must be main_layout itself, not just some ancestor.
            assertTrue(main.findViewById(id).getParent() == main);
        }
        assertView(front, AppResources.Id.secure_wifi_button, CacheFrontButton.class);
        assertView(front, AppResources.Id.toggleEnabledSwitch, SwitchCompat.class);
        assertView(front, AppResources.Id.premiumButton, Button.class);
        // The survey fragment is added into main_cacheFront_UI.
        assertView(front, AppResources.Id.main_cacheFront_UI, ViewGroup.class);
    }

    @Test
    public void setupWizardAndFeatureDialogsHoldTheViewsTheirScreensCast() {
        View wizard = inflate(AppResources.Layout.setup_wizard);
        AppBarLayout appBar = wizard.findViewById(AppResources.Id.appbar_layout);
        // ThemeStyler.applyBrandingToAppBar takes the app bar's first child as the Toolbar.
        assertTrue(appBar.getChildAt(0) instanceof Toolbar);
        assertView(wizard, AppResources.Id.logo_image, ImageView.class);
        assertView(wizard, AppResources.Id.setup_button, Button.class);
        assertView(wizard, AppResources.Id.scroll_view, ScrollView.class);
        assertView(wizard, AppResources.Id.setup_preferences, LinearLayout.class);
        for (int id : new int[] {AppResources.Id.setup_title, AppResources.Id.setup_subtitle,
                AppResources.Id.setup_description, AppResources.Id.setup_cancel_text}) {
            assertView(wizard, id, TextView.class);
        }
        // The scroll arrow is tinted through its drawable, so it needs one.
        assertNotNull(((ImageView) wizard.findViewById(AppResources.Id.scroll_down_arrow_background_circle)).getDrawable());

        View addSecurity = inflate(AppResources.Layout.add_security_dialog);
        assertView(addSecurity, AppResources.Id.add_security_dialog_add_button, Button.class);
        assertView(addSecurity, AppResources.Id.add_security_dialog_checkbox_parent, LinearLayout.class);
        assertView(addSecurity, AppResources.Id.add_security_dialog_checkbox, CheckBox.class);

        View support = inflate(AppResources.Layout.activity_support_request);
        assertView(support, AppResources.Id.editEmail, EditText.class);
        assertView(support, AppResources.Id.chkAttachExtra, CheckBox.class);

        // AbstractStatisticsFragment looks the list and total up inside yesStats.
        View stats = inflate(AppResources.Layout.statistics_fragment_dual).findViewById(AppResources.Id.yesStats);
        assertView(stats, AppResources.Id.topSavers_listview, ListView.class);
        assertView(stats, AppResources.Id.graph_parent, LinearLayout.class);
    }

    @Test
    public void methodTestLayoutKeepsTheFixedIdsOfResources2() throws Exception {
        ViewGroup root = (ViewGroup) inflate(Resources2.Layout.activity_method_test);
        // Every id Resources2 declares has to exist in this layout.
        for (Field field : Resources2.Id.class.getFields()) {
            assertNotNull(field.getName(), root.findViewById(field.getInt(null)));
        }
        // Checked as TextView, so an EditText also passes.
        assertView(root, Resources2.Id.editPort, TextView.class);
        assertView(root, Resources2.Id.textMethod, TextView.class);
    }

    @Test
    public void preferenceScreensHoldTheKeysAndTypesTheirScreensLookUp() throws Exception {
        // The feature screens' androidx screens, built as PreferenceFragmentCompat builds them.
        Context themed = new ContextThemeWrapper(context, R.style.PreferenceThemeOverlay);
        // With a null root, inflateFromResource builds a new PreferenceScreen from the XML.
        PreferenceManager manager = new PreferenceManager(themed);
        PreferenceScreen dataSaver = manager.inflateFromResource(themed, AppResources.Xml.simple_data_saver_preference_fragment, null);
        assertTrue(dataSaver.findPreference("data_savings_level_ui") instanceof ListPreference);
        assertTrue(dataSaver.findPreference("pref_cache_percent_new") instanceof ListPreference);
        PreferenceScreen safeWeb = manager.inflateFromResource(themed, AppResources.Xml.simple_safe_web_preference_fragment, null);
        assertTrue(safeWeb.findPreference("safe_web_internet_security_ui") instanceof ReadOnlyMultiSelectListPreference);
        assertTrue(safeWeb.findPreference("safe_web_protection_level_ui") instanceof ReadOnlyMultiSelectListPreference);
        assertTrue(safeWeb.findPreference("dns_level_id") instanceof ListPreference);
        PreferenceScreen secureWifi = manager.inflateFromResource(themed, AppResources.xml.simple_secure_wifi_preference_fragment, null);
        // An androidx group's findPreference returns the group itself when the key is its own, so
        // the screen must carry this key.
        assertTrue(secureWifi.findPreference("root_preferences") == secureWifi);
        assertTrue(secureWifi.findPreference("protect_secure_wifis_stub") instanceof ListPreference);
        assertTrue(secureWifi.findPreference("server_region") instanceof ListPreference);
        PreferenceScreen wifiBoost = manager.inflateFromResource(themed, AppResources.Xml.simple_wifi_boost_preference_fragment, null);
        assertTrue(wifiBoost.findPreference("wifi_boost_policy_pref") instanceof ListPreference);

        // The platform screens (PreferenceActivity, PreferenceFragment) read these keys without a null check.
        assertKeys(AppResources.Xml.help, "pref_cat_about", "pref_cat_support", "pref_problem_report",
                "pref_un_subscribe", "pref_unlock_dev");
        assertKeys(AppResources.xml.settingsfragment, "pref_cat_dev", "show_notification_bar",
                "pref_cache_percent", "throttling_max_kbps_override", "mmc_value", "server_region", "debug_mode",
                "optimization_level", "statsByApp", "safe_dns_level", "enabled", "wifi_loadbal_wifithreshold_stub");
    }

    /**
     * The raw XML is read instead of being inflated, so only whether each key is present is
     * checked, not the preference type.
     */
    private void assertKeys(int xml, String... keys) throws Exception {
        Set<String> found = new HashSet<>();
        XmlResourceParser parser = context.getResources().getXml(xml);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Only android:key counts. A tag without one adds null to the set, which does no
                // harm.
                found.add(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key"));
            }
        }
        assertTrue(found + " lacks one of " + Arrays.toString(keys), found.containsAll(Arrays.asList(keys)));
    }
}
