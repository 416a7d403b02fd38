package com.raldefen.apps.usbremote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Home-screen widget: shows the name saved by MacroWidgetConfigureActivity, and a tap hands the
 * saved action to MacroService.
 */
public class MacroWidget extends AppWidgetProvider {

	/**
	 * Runs for every id the system asks to refresh; each widget gets its own text and click
	 * action.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Drops each deleted widget's saved action, so no saved action outlives its widget.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			MacroWidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
		}
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// The bundle's keys are MacroService's KEY_ constants, so it goes to the service as it is.
		Bundle b = MacroWidgetConfigureActivity.loadTitlePref(context, appWidgetId);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.macro_widget);
		views.setTextViewText(R.id.appwidget_text, b.getString(MacroService.KEY_NAME));

		Intent intent = new Intent(context, MacroService.class);
		// FLAG_UPDATE_CURRENT below swaps these extras into the PendingIntent for this id when it
		// already exists, so a changed configuration takes effect.
		intent.putExtras(b);
		// The widget id as request code keeps one PendingIntent, with its own extras, per widget.
		PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
