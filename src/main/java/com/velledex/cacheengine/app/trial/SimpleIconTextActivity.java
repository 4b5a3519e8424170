/*
 * Shows a screen with an optional icon and a block of HTML-formatted text, both passed in as
 * intent extras by the static launch helper. It also has a menu whose report item opens an
 * activity class supplied by the injected NetworkProbe. onCreate injects dependencies before
 * inflating the layout, because both the logo image and the report menu item read the injected
 * appConfig.
 */
package com.velledex.cacheengine.app.trial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.ui.ThemeStyler;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.resources.AppResources;

import javax.inject.Inject;

public class SimpleIconTextActivity extends AppCompatActivity {

    /**
     * Filled by the component inject call in onCreate and null until then, so it may only be read
     * after that call.
     */
    @Inject
    NetworkProbe appConfig;

	/**
	 * The extra keys "icon" and "text" must match the keys onCreate reads back; passing -1 as icon
	 * hides the icon view.
	 */
	public static void launch(Activity activity, int icon, String text) {
		Intent intent = new Intent(activity, SimpleIconTextActivity.class);
		intent.putExtra("icon", icon);
		intent.putExtra("text", text);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CacheEngineComponent mobolizeComponent = (CacheEngineComponent) CacheHolder.INSTANCE.getCache(
				getApplicationContext()).load();
		mobolizeComponent.inject(this);

		setContentView(AppResources.Layout.activity_simple_icon_text);

		ImageView logoImage = (ImageView) findViewById(AppResources.Id.logo_image);
		logoImage.setImageResource(appConfig.getTimeout());

		AppBarLayout appBar = (AppBarLayout) findViewById(AppResources.Id.appbar_layout);
		ThemeStyler.applyBrandingToAppBar(appBar);

		ImageView iv = (ImageView) findViewById(AppResources.Id.icon);
		TextView tv = (TextView) findViewById(AppResources.Id.text);

		Intent intent = getIntent();
		// -1 is the fallback when no icon extra exists, so both launch(activity, -1, text) and a
		// missing extra collapse the icon view with GONE instead of leaving empty space.
		int icon = intent.getIntExtra("icon", -1);
		if (icon == -1) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(icon);
		}
		// The text is parsed as HTML, so markup such as <b>…</b> is rendered as bold rather than
		// shown literally.
		tv.setText(Html.fromHtml(intent.getStringExtra("text")));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.Menu.pr_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other item id still returns true, so every menu selection is reported as consumed.
        if (id == AppResources.Id.action_report_problem) {
	        Class<?> errorClass = appConfig.getErrorClass();
	        Intent intent = new Intent(this, errorClass);
            startActivity(intent);
        }
        return true;
    }

}
