/*
 * List adapter for a screen of feature flags grouped by namespace. The constructor builds a map
 * from section name to full flag names once, so later calls see only the flags present then. The
 * list is that map flattened into one header row per section followed by its flags; getCount,
 * getItem and getItemViewType all walk the map in the same order to agree on positions. Flag rows
 * show the original value or the active override, and their button opens a dialog that sets or
 * clears an override and then refreshes the list.
 */
package io.rollout.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import io.rollout.android.R;
import io.rollout.context.MergedContext;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlagsAdapter extends BaseAdapter {
    /**
     * Static, so every new adapter replaces the inflater that all adapters use.
     */
    private static LayoutInflater inflater = null;
    private FlagsListActivity activity;
    private FeatureFlagsRepository flagsRepository;
    private FeatureFlagsSetter flagsSetter;
    /**
     * Section name to full flag names, filled once in the constructor.
     */
    private Map<String, List<String>> sections;


    public FlagsAdapter(FlagsListActivity activity, FeatureFlagsRepository featureFlagsRepository, FeatureFlagsSetter featureFlagsSetter) {
        this.activity = activity;
        this.flagsRepository = featureFlagsRepository;
        this.flagsSetter = featureFlagsSetter;
        this.sections = groupFlagsByNamespace();

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // === Group features by namespace
    private Map<String, List<String>>  groupFlagsByNamespace() {
        // Create map: Section name -> List of feature flags
        Map<String, List<String>> sections = new HashMap<String, List<String>>();
        // For each feature
        for (String featureFlag : this.flagsRepository.getAllFlags().keySet()) {

            // Get a list of features in the same "section"
            String[] namespaceParts = featureFlag.split("\\.");
            List<String> namespaceFeatures = null;

            // A name without a dot goes under the "Default Namespace" section.
            if (namespaceParts.length <= 1) {
                String def = "Default Namespace";
                if (!sections.containsKey(def)) {
                    sections.put(def, new ArrayList<String>());
                }
                namespaceFeatures = sections.get(def);
            } else {
                // The section is everything before the last dot: "a.b.c" is listed under "a.b" and
                // keeps its full name "a.b.c" in the list.
                String key = TextUtils.join(".", Arrays.copyOfRange(namespaceParts, 0, namespaceParts.length - 1));
                if (!sections.containsKey(key)) {
                    sections.put(key, new ArrayList<String>());
                }
                namespaceFeatures = sections.get(key);
            }

            // Add feature to the list
            namespaceFeatures.add(featureFlag);
        }

        return sections;
    }

    // === Basic list adapter methods
    @Override
    public int getCount() {
        // Get a count of all feature flags + an extra one per section as separator
        int count = 0;
        // Each section adds its flags plus one header row; sections of 3 and 1 flags give 3+1+1+1
        // = 6 rows.
        for (List<String> list : this.sections.values()) {
            count += list.size();
            count++;
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // Rebuilds the flattened list on every call as header, its flags, next header, and so on;
        // the order must match the values() walk in getCount and getItemViewType.
        List<String> allItems = new ArrayList<String>();
        for (String separator: this.sections.keySet()) {
            allItems.add(separator);
            allItems.addAll(this.sections.get(separator));
        }

        return allItems.get(position);
    }

    /**
     * Returns 1 for a header row and 0 for a flag row; with sections of 3 and 1 flags the headers
     * sit at positions 0 and 4, since each step skips a section's flags plus its header.
     */
    public int getItemViewType(int position) {
        int maxIdx = 0;
        for (List<String> list : this.sections.values()) {
            if (position == maxIdx) {
                return 1;
            }
            maxIdx += list.size();
            maxIdx++;
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class BaseViewHolder {
        public TextView text;
    }

    public static class FlagViewHolder extends BaseViewHolder {
        public TextView subtext;
        public Button button;
    }

    public static class SeparatorViewHolder extends BaseViewHolder {
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        BaseViewHolder holder = null;
        int viewType = getItemViewType(position);

        // A recycled view is reused only when its tag holds the holder class for this row type;
        // otherwise a new row layout is inflated.
        if (convertView == null ||
                (viewType == 0 && vi.getTag() != null && !(vi.getTag() instanceof FlagViewHolder)) ||
                (viewType == 1 && vi.getTag() != null && !(vi.getTag() instanceof SeparatorViewHolder))) {

            switch (viewType) {
                case 0:
                    holder = new FlagViewHolder();
                    vi = inflater.inflate(R.layout.flag_row_layout, null);
                    ((FlagViewHolder)holder).text = vi.findViewById(R.id.flagListText);
                    ((FlagViewHolder)holder).subtext = vi.findViewById(R.id.flagListSubtext);
                    ((FlagViewHolder)holder).button = vi.findViewById(R.id.flagValueButton);
                    break;
                case 1:
                    holder = new SeparatorViewHolder();
                    vi = inflater.inflate(R.layout.flag_separator_layout, null);
                    holder.text = vi.findViewById(R.id.textSeparator);
                    break;
            }

            vi.setTag(holder);
        } else {
            holder = (BaseViewHolder) vi.getTag();
        }


        // === Configure view accordingly

        if (viewType == 0) {
            // getItem yields the full flag name, which is the key the repository is looked up by.
            BaseVariant flag = this.flagsRepository.getFeatureFlagByName((String)this.getItem(position));
            String flagName = flag.getName();

            // Message
            String flagInfo = "Original value";
            String flagValue = originalValueOf(flag);
            // With an override set, the button shows the override and the subtext names the
            // original value it replaces.
            if (this.flagsSetter.getOverrides().hasOverride(flagName)) {
                flagInfo = String.format("Overriding original value: %s", flagValue);
                flagValue = this.flagsSetter.getOverrides().getOverride(flagName);
            }

            // Feature Name
            String[] nameParts = flagName.split("\\.");
            String segmentedFeatureName = flagName;
            // Only the last dotted segment is shown, because the section header already carries
            // the namespace; "a.b.myFlag" shows "myFlag".
            if (nameParts.length > 1) {
                segmentedFeatureName = nameParts[nameParts.length - 1];
            }

            ((FlagViewHolder)holder).text.setText(splitCamelCase(segmentedFeatureName));
            ((FlagViewHolder)holder).subtext.setText(flagInfo);
            ((FlagViewHolder)holder).button.setText(flagValue);
            ((FlagViewHolder)holder).button.setOnClickListener(new FlagOverrideListener(flagName, segmentedFeatureName));
        } else {
            String title = (String) this.getItem(position);
            holder.text.setText(title);
        }

        return vi;
    }


    // Split camel case
    private String splitCamelCase(String s) {
        // Splits before an uppercase letter not preceded by the start or another uppercase letter,
        // and before an uppercase letter followed by a lowercase one; "myHTTPFlag" splits into
        // "my", "HTTP" and "Flag".
        String regex = "(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])";
        StringBuffer finalName = new StringBuffer();
        for(String entry : s.split(regex)) {
            finalName.append(entry).append(' ');
        }

        String finalNameString = finalName.toString();
        // The first character is uppercased with the default locale, so "my HTTP Flag " becomes
        // "My HTTP Flag ", keeping the trailing space added by the loop.
        return finalNameString.substring(0, 1).toUpperCase(Locale.getDefault()) + finalNameString.substring(1);
    }

    /**
     * Calls BaseVariant's declared getOriginalValue(MergedContext) through reflection with a null
     * context, and returns "" when the result is not a String or the call fails.
     */
    private static String originalValueOf(BaseVariant flag) {
        String value = "";

        try {
            Method getOriginalValueMethod = BaseVariant.class.getDeclaredMethod("getOriginalValue", MergedContext.class);
            getOriginalValueMethod.setAccessible(true);
            // The argument is wrapped in an Object array so that invoke receives one null argument
            // rather than a null argument array.
            Object originalValue = getOriginalValueMethod.invoke(flag, new Object[] { null });
            // Puts the accessibility flag back after the call.
            getOriginalValueMethod.setAccessible(false);

            if (originalValue != null && originalValue instanceof String) {
                value = (String) originalValue;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return value;
    }

    final class FlagOverrideListener implements View.OnClickListener {
        private String flagName = null;
        private String flagLabel = null;

        FlagOverrideListener(String name, String label) {
            this.flagName = name;
            this.flagLabel = label;
        }

        public final void onClick(View view) {
            // Validate values
            final BaseVariant flag = FlagsAdapter.this.flagsRepository.getFeatureFlagByName(this.flagName);
            if (flag == null) {
                return;
            }

            // Copies the flag's options with one extra slot at the end for "Reset"; options ["a",
            // "b"] become ["a", "b", "Reset"].
            final String[] items = Arrays.copyOf(flag.getOptions(), flag.getOptions().length + 1);
            items[items.length - 1] = "Reset";

            // Present options to the user
            final AlertDialog.Builder overrideAlertBuilder = new AlertDialog.Builder(FlagsAdapter.this.activity);
            overrideAlertBuilder.setTitle("Override value for: " + this.flagLabel);
            overrideAlertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Choosing the last entry, index 2 in the example above, clears the override;
                    // any other index stores that option as the override.
                    if (item >= items.length - 1) {
                        FlagsAdapter.this.flagsSetter.getOverrides().clearOverride(FlagOverrideListener.this.flagName);
                    } else {
                        String selectedValue = items[item];
                        FlagsAdapter.this.flagsSetter.getOverrides().setOverride(FlagOverrideListener.this.flagName, selectedValue);
                    }
                    // Redraws the rows so the button and subtext show the new state.
                    FlagsAdapter.this.notifyDataSetChanged();
                }
            });
            overrideAlertBuilder.create().show();
        }
    }
}
