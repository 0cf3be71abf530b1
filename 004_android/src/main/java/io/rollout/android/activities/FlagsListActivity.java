/*
 * Screen that lists every flag with its current value and lets the user search and override them.
 * onCreate sets up the search box, then reads the client held in Core's static field, and that
 * client's flag repository and setter, through reflection. It hands both to a FlagsAdapter bound
 * to the list. The search box feeds text into the adapter's filter, and resetAll clears overrides
 * through the same setter the adapter uses.
 */
package io.rollout.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import io.rollout.android.R;
import io.rollout.client.Client;
import io.rollout.client.Core;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;

import java.lang.reflect.Field;

public class FlagsListActivity extends Activity {
    private FlagsAdapter adapter;
    private FeatureFlagsRepository featureFlagsRepository;
    private FeatureFlagsSetter featureFlagsSetter;

    /**
     * Inflates the menu resource; returning true makes the menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rox_flag_activity_menu, menu);
        return true;
    }

    /**
     * Clears every override in one step, then redraws so all rows go back to showing original
     * values. Does nothing when onCreate could not reach the client.
     */
    public void resetAll(MenuItem item) {
        if (adapter == null) {
            return;
        }
        featureFlagsSetter.getOverrides().clearOverrides();

        adapter.notifyDataSetChanged();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flag_list_layout);

        SearchView searchView = findViewById(R.id.searchView);
        // Filtering happens on every text change, not on submit; returning false from both leaves
        // the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public final boolean onQueryTextSubmit(String query) {
                return false;
            }

            public final boolean onQueryTextChange(String newText) {
                // The listener is set before the adapter is built, so it checks for null.
                if (FlagsListActivity.this.adapter != null) {
                    FlagsListActivity.this.adapter.filterAdapter(newText);
                }
                return false;
            }
        });

        // Any exception is swallowed, leaving the list with no adapter; a null client, for
        // example, makes the instance field reads below throw.
        try {
            Field field = Core.class.getDeclaredField("client");
            field.setAccessible(true);
            // Null target because the field is static on Core.
            final Client client = (Client) field.get(null);
            field.setAccessible(false);
            Field fieldRepository = Client.class.getDeclaredField("featureFlagsRepository");
            fieldRepository.setAccessible(true);
            featureFlagsRepository = (FeatureFlagsRepository) fieldRepository.get(client);
            fieldRepository.setAccessible(false);
            Field fieldSetter = Client.class.getDeclaredField("featureFlagsSetter");
            fieldSetter.setAccessible(true);
            featureFlagsSetter = (FeatureFlagsSetter) fieldSetter.get(client);
            fieldSetter.setAccessible(false);

            // The adapter is created only after both fields are read; it is left null when
            // reflection fails, and a search or reset after that then does nothing.
            adapter = new FlagsAdapter(this, featureFlagsRepository, featureFlagsSetter);

            ListView listView = findViewById(R.id.flagList);
            listView.setAdapter(adapter);
            // Lets focusable children such as each row's value button take focus and clicks.
            listView.setItemsCanFocus(true);
        } catch (Exception ignored) {}
    }
}
