/*
 * Shows the repository's pending items as a sorted, searchable list, where tapping an entry opens
 * a confirm dialog whose Forget button passes the name to the repository's isUserNameSet and
 * removes the row from the adapter. onCreate has to run first: it injects the repository, marker
 * and preferences from the cached component and builds the adapter. The click listener, the Forget
 * button and the search field all share that adapter. The search box in the options menu filters
 * the same adapter as the text changes. Several quick taps on the header text write a
 * developer-mode preference.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cache4.AgentSettings;
import com.velledex.common.contracts.Marker;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;
import com.velledex.core.logging.LoggerFactory2;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DoNotWarnListActivity extends AppCompatActivity {

    protected static final Logger log = LoggerFactory2.INSTANCE.getLogger(DoNotWarnListActivity.class.getName());

    @Inject
    protected AgentSettings doNotWarnRepository;

    @Inject
    protected Marker analytics;

    private Toolbar toolbar;
    private ListView listView;
    ArrayAdapter<String> adapter;
    /**
     * Time of the first tap in the current run of header taps; it is set only when tapCount
     * becomes 1 and is read on every later tap.
     */
    private Date lastTapTime;

    @Inject
    protected Preferences settings;

    /**
     * Orders names ignoring case, then breaks ties with case-sensitive compareTo so names
     * differing only in case still get a fixed order, e.g. "ABC" and "abc" first compare equal,
     * then "ABC" sorts first because 'A' (65) is below 'a' (97).
     */
    private Comparator<String> comparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            int result = String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
            if (result == 0) {
                return o1.compareTo(o2);
            }
            else {
                return result;
            }
        }};

    // Taps on the header text; enough quick taps turn on developer mode
    private int tapCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);
        setContentView(AppResources.Layout.do_not_warn_list);

        //Set Action bar
        toolbar = (Toolbar) findViewById(AppResources.Id.do_not_warn_list_toolbar);
        toolbar.setTitle(AppResources.StringRes.do_not_warn_title);
        toolbar.setNavigationIcon(AppResources.Drawable.ic_action_back_dark);
        setSupportActionBar(toolbar);

        listView = (ListView) findViewById(AppResources.Id.do_not_warn_list_listview);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The name is read from the adapter when the row is tapped, so while a search
                // filter is active the position indexes the filtered rows.
                final String name = adapter.getItem(position);
                LayoutInflater inflater = LayoutInflater.from(DoNotWarnListActivity.this);

                View title = inflater.inflate(AppResources.Layout.remove_from_do_not_warn_dialog_title, null);
                TextView titleText = (TextView) title.findViewById(AppResources.Id.remove_from_do_not_warn_dialog_title_text);
                titleText.setText(name);

                View message = inflater.inflate(AppResources.Layout.remove_from_do_not_warn_dialog, null);
                Button forget = (Button) message.findViewById(AppResources.Id.remove_from_do_not_warn_dialog_forget_button);
                Button cancel = (Button) message.findViewById(AppResources.Id.remove_from_do_not_warn_dialog_cancel_button);

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(DoNotWarnListActivity.this, AppResources.StyleRes.myDialog));
                // Not cancelable, so back presses and taps outside do not close it; only the
                // Forget and Cancel buttons below call dismiss.
                builder.setCustomTitle(title)
                        .setView(message)
                        .setCancelable(false);

                // The listeners are attached after show() because they need the shown dialog to
                // dismiss it; the buttons are the same views placed in it.
                final AlertDialog dialog = builder.show();

                forget.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        // The repository is told first, then the name is removed from the adapter
                        // so the row disappears without reloading the list.
                        doNotWarnRepository.isUserNameSet(name);
                        if(adapter != null) {
                            adapter.remove(name);
                            adapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        int rowId = AppResources.Layout.do_not_warn_list_item;
        int textViewRespId = AppResources.Id.do_not_warn_list_item_text;

        //perform sorting on List item.
        List pendingItems = doNotWarnRepository.getPendingItems();
        if (pendingItems.size() > 0 ) {
            Collections.sort(pendingItems, comparator);
        }

        adapter = new ArrayAdapter<String>(this, rowId, textViewRespId, pendingItems);
        listView.setAdapter(adapter);

        View tv = findViewById(AppResources.Id.do_not_warn_list_text_id);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Worked example: with taps 1 to 9 inside 6 seconds, the ninth tap has tapCount 9
                // and diffInSeconds 6, so the toast shows and DEVELOPER_MODE is set to 9; if the
                // ninth tap comes 12 seconds after the first, tapCount drops to 0 and the next tap
                // starts a new run.
                tapCount++;
                if (tapCount == 1)
                    lastTapTime = new Date();

                Date current = new Date();
                long diffInMilliSeconds = current.getTime() - lastTapTime.getTime();
                // Integer division truncates, so 9.9 seconds counts as 9 and still passes the
                // under-10 check.
                int diffInSeconds = (int)(diffInMilliSeconds / 1000);

                // tapCount is not reset after activation, so each further tap within 10 seconds of
                // the first tap repeats the toast and the write; the first tap after that window
                // resets the count.
                if ((tapCount > 8) && (diffInSeconds < 10)) {
                    Toast.makeText(getApplicationContext(), "Dev options activated.", Toast.LENGTH_SHORT).show();
                    settings.setInt(PreferenceKey.DEVELOPER_MODE, 9);
                }
                else if (tapCount > 8) {
                    tapCount = 0;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        String className = this.getClass().getSimpleName();
        // Counts every resume of this screen in the shared static field and logs the running
        // total.
        SecureWifiSettings.resumeMode++;
        log.warn("DNWL: onResume, count: " + SecureWifiSettings.resumeMode);
    }

    @Override
    public void onStop() {
        super.onStop();
        log.debug("DNWL: onStop");
    }

    // Code to support the back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item with order 0 triggers back navigation, and the item is still passed to the
        // superclass afterwards.
        if (item.getOrder() == 0)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AppResources.MenuRes.do_not_warn_list_menu, menu);

        final SearchView searchView = (SearchView) menu.findItem(AppResources.Id.action_search).getActionView();
        // The watcher is attached to the SearchView's inner text field, so filtering runs on each
        // keystroke rather than only on submit.
        TextView textView = (TextView)searchView.findViewById(AppResources.Id.search_src_text);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Guards against a keystroke arriving with no adapter; Filter.filter does the
                // matching off the UI thread and then publishes the result to the list.
                if(adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning true makes the inflated menu, including the search action, visible.
        return true;

    }
}
