/*
 * Feeds a ListView with flag rows grouped under namespace separator rows, and lets the user
 * override a flag's value from a dialog. buildSections turns the repository's flag names into a
 * map from namespace to sorted names, filtered by the search text. getCount, getItemViewType and
 * getItem all walk that same map in its iteration order, so one position means the same row in
 * each. getView picks a separator or flag layout by that type and fills flag rows from the
 * repository and the setter's overrides. Each flag row gets a click listener whose dialog writes
 * or clears an override and then redraws the list.
 */
package io.rollout.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import io.rollout.android.R;
import io.rollout.context.Context;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.logging.Logging;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter for viewing the Rollout flag list (FlagsListActivity)
 */
public class FlagsAdapter extends BaseAdapter {
    private FeatureFlagsRepository repository;
    private FeatureFlagsSetter setter;
    /**
     * Static, so it is replaced each time an adapter is built; getView relies on a constructor
     * having set it.
     */
    private static LayoutInflater inflater = null;
    private Map<String, List<String>> sectionsByNamespace;
    /**
     * Search text from filterAdapter; empty means every flag is shown.
     */
    private String filterKey;

    private FlagsListActivity activity;

    public FlagsAdapter(FlagsListActivity activity,
                        FeatureFlagsRepository repository,
                        FeatureFlagsSetter setter) {
        this.activity = activity;
        this.repository = repository;
        this.setter = setter;
        filterKey = "";
        // Creates a map of array by the namespace (the name without its last element)
        sectionsByNamespace = buildSections();

        inflater =
                (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebuilds the sections from the repository with the new text, so flags added to the
     * repository since the last build also appear, then tells the list to redraw.
     */
    public void filterAdapter(String searchText) {
        filterKey = searchText;
        sectionsByNamespace = buildSections();
        this.notifyDataSetChanged();
    }

    /**
     * Groups by everything before the last dot: "ui.checkout.newButton" lands under "ui.checkout",
     * and a name with no dot lands under "Default Namespace". Keys are sorted case-insensitively
     * first, so each namespace's list keeps that order, while the namespaces themselves come out
     * in HashMap order.
     */
    private Map<String, List<String>> buildSections() {
        Map<String, List<String>> output = new HashMap<>();
        String[] keys = repository.getAllFlags().keySet().toArray(new String[0]);
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);

        String namespace;

        for(String key: keys) {
            String[] splits = key.split("\\.");
            if (splits.length <= 1) {
                // Without a dot the whole key is matched against the filter, ignoring case.
                if (filterKey.isEmpty() || key.toLowerCase().contains(filterKey.toLowerCase())) {
                    namespace = "Default Namespace";
                    if (!output.containsKey(namespace)) {
                        output.put(namespace, new ArrayList<String>());
                    }
                    output.get(namespace).add(key);
                }
            } else {
                String lastEntry = splits[splits.length - 1];
                // With a namespace only the last part is matched, so searching "ui" does not match
                // "ui.checkout.newButton", because "newButton" does not contain it.
                if (filterKey.isEmpty() || lastEntry.toLowerCase().contains(filterKey.toLowerCase())) {
                    String[] namespaceSplits = Arrays.copyOfRange(splits, 0, splits.length - 1);
                    namespace = TextUtils.join(".", namespaceSplits);
                    if (!output.containsKey(namespace)) {
                        output.put(namespace, new ArrayList<String>());
                    }
                    output.get(namespace).add(key);
                }
            }
        }

        return output;
    }

    /**
     * Each namespace adds its flags plus one separator row: namespaces of 3 and 1 flags give 3 + 1
     * + 1 + 1 = 6 rows.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (List<String> list :sectionsByNamespace.values()) {
            count+= list.size();
            count+= 1; // There is a separator per namespace
        }
        return count;
    }

    /**
     * Builds the flat row list on every call, each namespace name followed by its flags, e.g.
     * [ns1, f1, f2, f3, ns2, f4]; a separator position returns the namespace name, any other
     * position the full flag key.
     */
    @Override
    public Object getItem(int position) {
        List<String> flatList = new ArrayList<>();
        for (String key : sectionsByNamespace.keySet()) {
            flatList.add(key);
            flatList.addAll(sectionsByNamespace.get(key));
        }
        return flatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns 1 for a separator and 0 for a flag by stepping over each namespace's start; with
     * sizes 3 and 1, positions 0 and 4 are separators.
     */
    @Override
    public int getItemViewType(int position) {
        int begin = 0;
        boolean isSeparator = false;
        for(List<String> list: sectionsByNamespace.values()) {
            if (position == begin) {
                isSeparator = true;
                break;
            }
            begin += list.size() + 1;
        }

        return isSeparator ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View newView = convertView;

        BaseViewHolder holder = null;
        final int type = getItemViewType(position);

        boolean initialize = newView == null;

        // A recycled view is kept only if its tag holder matches the row type; otherwise a new
        // layout is inflated below.
        if (!initialize) {
            // We check if the viewHolder is the right type and that the ConvertView contained a ViewHolder
            switch (type) {
                case 0:
                    // Normal flag row
                    if (newView.getTag() == null || newView.getTag() instanceof FlagViewHolder) {
                        initialize = false;
                    } else {
                        initialize = true;
                    }
                    break;
                case 1:
                    // Separator
                    if (newView.getTag() == null || newView.getTag() instanceof SeparatorViewHolder) {
                        initialize = false;
                    } else {
                        initialize = true;
                    }
                    break;
                default:
                    break;
            }
        }

        if (initialize) {
            switch (type) {
                case 0:
                    holder = new FlagViewHolder();
                    newView = inflater.inflate(R.layout.flag_row_layout, null);
                    ((FlagViewHolder) holder).text = newView.findViewById(R.id.flagListText);
                    ((FlagViewHolder) holder).subtext = newView.findViewById(R.id.flagListSubtext);
                    ((FlagViewHolder) holder).button = newView.findViewById(R.id.flagValueButton);
                    break;
                case 1:
                    holder = new SeparatorViewHolder();
                    newView = inflater.inflate(R.layout.flag_separator_layout, null);
                    holder.text = newView.findViewById(R.id.textSeparator);
                    break;
                default:
                    break;
            }

            // The holder rides on the view's tag so a later recycle can reach its child views
            // without another lookup.
            newView.setTag(holder);
        } else {
            holder = (BaseViewHolder) newView.getTag();
        }

        // Set content
        if (type == 0) {
            // Type 0 never falls on a separator position, so getItem returns a full flag key here.
            BaseVariant variant = repository.getFeatureFlagByName((String) getItem(position));
            String name = variant.getName();
            String subname = "Original value";
            String buttonValue = variant.peek();

            // An override replaces the button text, and the subtitle shows the value the flag has
            // without overrides.
            if (setter.getOverrides().hasOverride(name)) {
                subname = String.format("Overriding original value: %s", peekWithoutOverrides(variant));
                buttonValue = setter.getOverrides().getOverride(name);
            }

            String[] nameParts = name.split("\\.");
            String printName;
            if (nameParts.length <= 1) {
                printName = name;
            } else {
                printName = nameParts[nameParts.length - 1];
            }

            StringBuffer words = new StringBuffer();
            // Splits camelCase at a lower-to-upper change and before a capital followed by
            // lowercase: "enableNewUI" gives "enable", "New", "UI", joined as "enable New UI "
            // with a trailing space, then the first letter is uppercased to "Enable New UI ".
            for (String word : printName.split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])")) {
                words.append(word);
                words.append(' ');
            }
            String label = words.toString();
            label = label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1);

            ((FlagViewHolder) holder).text.setText(label);
            ((FlagViewHolder) holder).subtext.setText(subname);
            ((FlagViewHolder) holder).button.setText(buttonValue);
            ((FlagViewHolder) holder).button.setOnClickListener(new FlagClickListener(name, printName));
        } else {
            holder.text.setText((String) getItem(position));
        }

        return newView;
    }

    /**
     * Reads the flag's value while skipping overrides by calling BaseVariant's declared
     * peek(Context, boolean, boolean) through reflection with a null context and both booleans
     * false. Any exception, or a result that is not a String, yields an empty string, which the
     * subtitle then shows after the colon.
     */
    private static String peekWithoutOverrides(BaseVariant baseVariant) {
        String output = "";
        try {
            Method peekMethod = BaseVariant.class.getDeclaredMethod("peek", Context.class, boolean.class, boolean.class);
            peekMethod.setAccessible(true);
            Object result = peekMethod.invoke(baseVariant, null, false, false);
            peekMethod.setAccessible(false);

            if (result != null && result instanceof String) {
                output = (String) result;
            }
        } catch (Exception exc) {
            Logging.getLogger().error("error while calling peekWithoutOverrides", exc);
        }

        return output;
    }


    /**
     * Holds the one text view both row kinds share; separators use only this.
     */
    public static class BaseViewHolder {
        public TextView text;
    }

    public static class SeparatorViewHolder extends BaseViewHolder {

    }

    public static class FlagViewHolder extends BaseViewHolder {
        public TextView subtext;
        public Button button;
    }

    /**
     * Inner class so it can reach the adapter's repository, setter and activity; a new one is
     * attached each time a flag row is bound.
     */
    final class FlagClickListener implements View.OnClickListener {
        private String flagName;
        private String displayName;

        /**
         * Looks the flag up again at click time and does nothing if it is no longer in the
         * repository.
         */
        public final void onClick(View view) {
            BaseVariant variant = repository.getFeatureFlagByName(this.flagName);
            if (variant == null) {
                return;
            }

            // Options plus a trailing "Reset" entry
            final String[] items = Arrays.copyOf(variant.getOptions(), variant.getOptions().length + 1);
            // The extra last entry stands for clearing the override, so the dialog lists each
            // option followed by "Reset".
            items[items.length - 1] = "Reset";

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Override value for: " + displayName);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int index) {
                    // The last index, the appended "Reset", clears the override; any other index
                    // stores that option string as the override.
                    if (index >= items.length - 1) {
                        setter.getOverrides().clearOverride(flagName);
                    } else {
                        setter.getOverrides().setOverride(flagName, items[index]);
                    }
                    // Redraw so the row's button and subtitle show the new override state.
                    FlagsAdapter.this.notifyDataSetChanged();
                }
            });

            builder.create().show();
        }

        FlagClickListener(String name, String displayName) {
            this.flagName = name;
            this.displayName = displayName;
        }
    }
}
