/*
 * Widget provider that reuses MediumWidgetProvider. For each widget id it first stores the value 2
 * through WidgetSettingsTable.setNews, then renders the widget with the inherited
 * updateWidgetForId and the given news list.
 */
package ru.pelraro.search.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import java.util.List;

import ru.pelraro.search.db.news.NewsTable;
import ru.pelraro.search.db.widget.WidgetSettingsTable;

public class LargeWidgetProvider extends MediumWidgetProvider {

    /**
     * Обновляет все виджеты этого типа
     */
    @Override
    public void updateAllWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, List<NewsTable.News> news) {
        for (int appWidgetId : appWidgetIds) {
            new WidgetSettingsTable(appWidgetId, context).setNews(2);

            updateWidgetForId(context, appWidgetManager, appWidgetId, news);
        }
    }
}
