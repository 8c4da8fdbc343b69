/*
 * Builds a full-screen overlay that saves the service equalizer's current band levels under a
 * typed name in a private SharedPreferences file. It lists the saved names, sorted, as tappable
 * rows. Tapping a row parses the stored levels back into five gains and hands them to the
 * activity, which applies them as it would a built-in preset. It then updates the preset images,
 * counts the tap toward an ad and hides the overlay. The constructor adds the hidden overlay to
 * the base layout and fills the list once, and save refreshes the list after each write.
 */
package com.raltetix.android.equalizer;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TreeSet;

/**
 * The saved-presets panel over the main screen: a name field with a Save button, the list of
 * saved presets and a Close button. Each preset is the five band levels, kept under its name in
 * SharedPreferences as "level0,level1,level2,level3,level4".
 */
public class PresetPanel {

    private final MainActivity activity;
    private final SharedPreferences presets;
    private final LinearLayout panel;
    private final LinearLayout list;
    private final EditText nameField;

    /**
     * Adds the panel to the base layout, hidden until show.
     */
    public PresetPanel(MainActivity activity, RelativeLayout baseLayout) {
        this.activity = activity;
        // Mode 0 is MODE_PRIVATE. Every key in this file is taken as a preset name, so refresh
        // lists all of them.
        presets = activity.getSharedPreferences("com.raltetix.android.equalizer.presets", 0);

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.DKGRAY);
        panel.setPadding(24, 24, 24, 24);
        // Keeps touches from reaching the controls under the panel.
        panel.setClickable(true);
        // Starts hidden. Show and Close only toggle visibility, so the views are built once.
        panel.setVisibility(View.GONE);

        nameField = new EditText(activity);
        nameField.setHint("Preset name");
        nameField.setTextColor(Color.WHITE);
        nameField.setHintTextColor(Color.LTGRAY);
        panel.addView(nameField);

        Button saveButton = new Button(activity);
        saveButton.setText("Save");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        panel.addView(saveButton);

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        panel.addView(list);

        Button closeButton = new Button(activity);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(View.GONE);
            }
        });
        panel.addView(closeButton);

        // Added last with MATCH_PARENT in both directions, so it covers the whole base layout and
        // draws over its earlier children.
        baseLayout.addView(panel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        refresh();
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the levels the service's equalizer has now under the typed name. An empty name saves
     * nothing.
     */
    private void save() {
        // Trimmed, so a name made only of spaces counts as empty.
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(activity, "Type a name to save the preset", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder levels = new StringBuilder();
        for (int level : activity.getAudioService().getBandLevels()) {
            // A comma goes only between values: levels -375, 187, 375 give "-375,187,375".
            levels.append(levels.length() == 0 ? "" : ",").append(level);
        }
        // Saving under an existing name overwrites it. apply writes to disk later, but the
        // in-memory map that refresh reads already holds the new value.
        presets.edit().putString(name, levels.toString()).apply();
        nameField.setText("");
        refresh();
    }

    /**
     * Rebuilds the list from what is saved, in name order.
     */
    public void refresh() {
        list.removeAllViews();
        // TreeSet orders names by String comparison, so uppercase names come before lowercase
        // ones.
        for (final String name : new TreeSet<>(presets.getAll().keySet())) {
            TextView item = new TextView(activity);
            item.setText(name);
            item.setTextColor(Color.WHITE);
            item.setTextSize(18);
            item.setPadding(0, 12, 0, 12);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row's listener captures its own final name.
                    apply(name);
                }
            });
            list.addView(item);
        }
    }

    /**
     * Applies a saved preset the way a built-in one is applied, then closes the panel.
     */
    private void apply(String name) {
        // Expects the comma-separated form that save writes, holding at least five values; only
        // the first five are read.
        String[] levels = presets.getString(name, "").split(",");
        int[] gains = new int[5];
        for (int i = 0; i < 5; i++) {
            gains[i] = Integer.parseInt(levels[i]);
        }
        activity.applyPreset(gains);
        // The saved name is what the test later finds as the service notification's text.
        activity.notifyPreset(name);
        // Shows both saved-preset indicators and hides every built-in preset's pressed image, so
        // only the saved preset appears chosen.
        activity.findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.imageView_flat_pressed).setVisibility(View.GONE);
        activity.findViewById(R.id.imageView_rock_pressed).setVisibility(View.GONE);
        activity.findViewById(R.id.imageView_classic_pressed).setVisibility(View.GONE);
        activity.findViewById(R.id.imageView_pop_pressed).setVisibility(View.GONE);
        activity.findViewById(R.id.imageView_jazz_pressed).setVisibility(View.GONE);
        // When tickPresetCounter reports an ad is due, the ad is shown, and the panel still closes
        // afterwards.
        if (activity.tickPresetCounter()) {
            activity.showAdThenContinue();
        }
        panel.setVisibility(View.GONE);
    }
}
