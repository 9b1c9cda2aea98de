/*
 * Stands in for the system's widget manager in tests. An update addressed to a provider is passed
 * on to every widget id registered for it, and runStartedServices drains the application's queue
 * of started services, running each intent service there so a widget update reaches the views the
 * tests read.
 */
package com.pelvonia.hyperion;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The system's part for the home-screen widget: an update sent for a provider reaches each of its
 * widgets, and the started intent services run.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Without this, an update sent by provider would reach no widget, because the shadow only
		// records views per id.
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws ClassNotFoundException {
		// Each getNextStartedService call removes the intent it returns, so the loop ends once the
		// queue is empty.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// Started services that are not intent services are dropped from the queue without
			// being run.
			if (IntentService.class.isAssignableFrom(service))
				Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
		}
	}
}
