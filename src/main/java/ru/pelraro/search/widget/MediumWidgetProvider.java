/*
 * Widget provider that redraws each given widget id with the same news list through the static
 * updateWidgetForId from WidgetProvider. An empty id array does nothing.
 */
package ru.pelraro.search.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import java.util.List;

import ru.pelraro.search.db.news.NewsTable;

public class MediumWidgetProvider extends WidgetProvider {


    /**
     * Обновляет все виджеты этого типа
     */
    @Override
    public void updateAllWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, List<NewsTable.News> news){
        for (int appWidgetId : appWidgetIds) {
            updateWidgetForId(context, appWidgetManager, appWidgetId, news);
        }
    }
}
