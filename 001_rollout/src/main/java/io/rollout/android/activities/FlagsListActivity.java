/*
 * Screen that lists feature flags for overriding. onCreate pulls the client held in Core's static
 * "client" field, and then the client's flag repository and setter, through reflection, and gives
 * them to FlagsAdapter. Any exception there is swallowed, which leaves the adapter null and the
 * list empty, and makes resetAll a no-op.
 */
package io.rollout.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import io.rollout.android.R;
import io.rollout.client.Client;
import io.rollout.client.Core;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;

import java.lang.reflect.Field;

public class FlagsListActivity extends Activity {
    private FlagsAdapter adapter;
    private FeatureFlagsRepository flagsRepository;
    private FeatureFlagsSetter flagsSetter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu layout's item reaches resetAll through its click handler name.
        getMenuInflater().inflate(R.menu.rox_flag_activity_menu, menu);
        return true;
    }

    /**
     * Clears every override; the method name has to match what the menu layout names for its click
     * handler. Does nothing when onCreate could not reach the client.
     */
    public void resetAll(MenuItem item) {
        if (this.adapter == null) {
            return;
        }
        this.flagsSetter.getOverrides().clearOverrides();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flag_list_layout);

        try {
            Field field = Core.class.getDeclaredField("client");
            field.setAccessible(true);
            // get(null) works here because the field is static.
            Client client = (Client) field.get(null);
            field.setAccessible(false);

            Field fieldRepository = Client.class.getDeclaredField("featureFlagsRepository");
            fieldRepository.setAccessible(true);
            // Both private fields are read with access switched on only around each read.
            this.flagsRepository = (FeatureFlagsRepository) fieldRepository.get(client);
            fieldRepository.setAccessible(false);

            Field fieldSetter = Client.class.getDeclaredField("featureFlagsSetter");
            fieldSetter.setAccessible(true);
            this.flagsSetter = (FeatureFlagsSetter) fieldSetter.get(client);
            fieldSetter.setAccessible(false);

            this.adapter = new FlagsAdapter(this, flagsRepository, flagsSetter);

            ListView listView = this.findViewById(R.id.flagList);
            listView.setAdapter(this.adapter);
        } catch(Exception e) {
        }
    }
}
