// Stand-in for Google Analytics v4's HitBuilders: analytics service, retired and not served.
// Builds hits as Measurement Protocol parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder sets its hit type on construction; setters add keys, skipping null values, and
 * build returns a copy of the map.
 */
public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> map = new HashMap<>();

		@SuppressWarnings("unchecked")
		T put(String key, Object value) {
			if (value != null) map.put(key, String.valueOf(value));
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return put("&cd" + index, dimension);
		}

		public T setNewSession() {
			return put("&sc", "start");
		}

		public Map<String, String> build() {
			return new HashMap<>(map);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			put("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return put("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return put("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return put("&el", label);
		}

		public EventBuilder setValue(long value) {
			return put("&ev", value);
		}
	}
}
