/*
 * Holds one static map from activity class to the latest registered instance of that class, which
 * BaseActivity fills in onCreate and trims in onDestroy; lookups cast the stored instance to the
 * requested type, and finishAll finishes each listed activity not already finishing, then empties
 * the map.
 */
package com.pridarix;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityStack {
	public static HashMap<Class<?>, Activity> activities = new LinkedHashMap<Class<?>, Activity>();
	
	public static void register(Activity ac,Class<?> cl) {
		activities.put(cl,ac);
	}

	public static <T extends Activity> T getActivity(Class<T> clazz) {
		return (T)activities.get(clazz);
	}

	public static <T extends Activity> boolean isActivityAlive(Class<T> clazz) {
		Activity activity = getActivity(clazz);
		if (activity == null) return false;
		return !activity.isFinishing() && !activity.isDestroyed();
	}
	
	/**
	 * The value check means an older instance, replaced under its class by a newer one, does not
	 * remove the newer entry when it is destroyed.
	 */
	public static void unregister(Activity activity) {
		if (activities.containsValue(activity)) {
			activities.remove(activity.getClass());
		}
	}
	
	public static void finishAll() {
		if (activities != null && activities.size() > 0) {
			for (Map.Entry<Class<?>, Activity> iterable_element: activities.entrySet()) {
				if (!iterable_element.getValue().isFinishing())
					iterable_element.getValue().finish();
			}
		}
		activities.clear();
	}
}
