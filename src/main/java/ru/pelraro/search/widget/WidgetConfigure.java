/*
 * Configuration screen for a widget. It reads the widget id from the launching intent and
 * preselects the color preset and the transparency from the widget's stored color. setW, which
 * takes a View, saves the chosen preset color with the chosen alpha and redraws the widget. It
 * then returns RESULT_OK with the id, sends an analytics install event and closes.
 */
package ru.pelraro.search.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Arrays;

import ru.pelraro.search.R;
import ru.pelraro.search.db.news.NewsTable;
import ru.pelraro.search.db.widget.WidgetSettingsTable;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.Trackers;

public class WidgetConfigure extends Activity {

	/**
	 * Row 0 holds the names shown in the list and row 1 the matching colors, all with alpha 0x99;
	 * the same index links a name to its color.
	 */
	final String presets[][] = new String[][]{
			{"Синяя", "Белая", "Темная"},
			{"#99004479", "#99FFFFFF", "#99000000"}
	};


	public static final String TAG = "WidgetConfigure";
	/**
	 * Alpha equals seek progress plus 100, e.g. a stored alpha of 0x99 (153) gives progress 53.
	 */
	final int minValue = 100;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	SeekBar seek;
	private ListView lv;
	private int selectedFromList;

	NewsTable news;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_configure);

		// извлекаем ID конфигурируемого виджета
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// и проверяем его корректность
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		WidgetSettingsTable table = new WidgetSettingsTable(mAppWidgetId, this);
		// The stored color must be in #AARRGGBB form for parseColor and for substring(3) below to
		// drop exactly the alpha. For example, "#CCFFFFFF" becomes "#99FFFFFF", which is index 1.
		int color = Color.parseColor(table.getColor());

		// Matches the stored color's RGB to a preset, whatever transparency was saved; gives -1
		// when none matches.
		int storedPreset = Arrays.asList(presets[1]).indexOf("#99" + table.getColor().substring(3));

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, presets[0]);
		lv = (ListView) findViewById(R.id.listView);
		lv.setAdapter(adapter);
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(storedPreset, true);
		selectedFromList = Math.max(storedPreset, 0);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Starts at the stored preset (0 when none matches) and changes only on a tap.
				selectedFromList = position;
			}
		});

		seek = (SeekBar) findViewById(R.id.transp);
		seek.setProgress(Color.alpha(color) - minValue);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				DebugLog.log(TAG, "onStopTrackingTouch");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				DebugLog.log(TAG, "onStartTrackingTouch");
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				DebugLog.log(TAG, "onProgressChanged: " + progress);
			}
		});

		news = new NewsTable(this, -1);
	}

	public void setW(View v) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		WidgetSettingsTable table = new WidgetSettingsTable(mAppWidgetId, this);

		// selectedFromList stays within 0..2, since it starts at a clamped index and is otherwise
		// set only from a tap on one of the three rows.
		int color = Color.parseColor(presets[1][selectedFromList]);

		// Example: preset "#99FFFFFF" with progress 53 gives alpha 153, so toHexString returns
		// "99ffffff" and "#99FFFFFF" is saved. An alpha of at least 100 keeps the hex string at
		// eight digits, which the substring(3) in onCreate relies on.
		table.setColor("#" + Integer.toHexString(Color.argb(seek.getProgress() + minValue, Color.red(color), Color.green(color), Color.blue(color))).toUpperCase());

		// Redraws this widget right away with the news currently held in the table.
		MediumWidgetProvider.updateWidgetForId(this, widgetManager, mAppWidgetId, news.get());

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK with EXTRA_APPWIDGET_ID tells the widget host that configuration succeeded and
		// the widget should stay placed.
		setResult(RESULT_OK, resultValue);

		Trackers trackers = new Trackers(this);

		trackers.initGA();
		// Sent once for each confirmed configuration, just before the screen closes.
		trackers.sendGAWidgetInstall();

		finish();

	}
}
