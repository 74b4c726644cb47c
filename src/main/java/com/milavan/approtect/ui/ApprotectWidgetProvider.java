/*
 * For each widget instance, binds the button to a broadcast with action
 * "com.milavan.approtect.APPCLR" and pushes the layout through AppWidgetManager. Because the
 * request code and intent never vary, every instance gets the same PendingIntent.
 */
package com.milavan.approtect.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.milavan.approtect.R;

/**
 * Approtect定制的系统小插件桌面按钮类。该类继承了
 * {@link android.appwidget.AppWidgetProvider}类，在收到系统发来的通知之后，
 * 进行小插件桌面按钮的更新等操作和事件监听的设置。
 */
public class ApprotectWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {
    	final int N = appWidgetIds.length;

		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent("com.milavan.approtect.APPCLR");
			// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in stopped
			// packages; setFlags replaces any other flags.
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// With request code 0 and an identical intent, getBroadcast returns the same
			// PendingIntent on every pass.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0 /* no requestCode */, intent, 0 /* no flags */);

			RemoteViews appWidgetView = new RemoteViews(context.getPackageName(),
					R.layout.approtect_appwidget);
			appWidgetView.setOnClickPendingIntent(R.id.widgetbutton, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, appWidgetView);
		}
    }
}
