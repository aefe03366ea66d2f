/*
 * Wraps the shared server event bus from the central-services library, or a do-nothing bus when
 * that library's classes cannot be loaded. SHARED is chosen once at class load by createEventBus,
 * and GLOBAL_TOKEN is read from it. Event is the message type that handlers receive: four public
 * fields viewed as a read-only Map. RealEventBus adapts the raw map messages from the server bus
 * into Event objects for each IEventHandler.
 */
package csdk.gluapptracking.eventbus;

import android.support.annotation.NonNull;
import android.util.Log;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus
{
	public abstract boolean isConnected();

	protected abstract Object globalToken();

	public abstract Object subscribe(Object token, String handlerId, Collection<String> channels, IEventHandler handler);
	public abstract void unsubscribe(Object token);

	public abstract void publish(Object token, Event event);

	/**
	 * DISCONNECTED must be declared before SHARED. Static fields initialise in textual order, and
	 * createEventBus returns DISCONNECTED on failure, which would still be null if it were
	 * declared later.
	 */
	public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();

	public static final GluEventBus SHARED		= createEventBus();
	/**
	 * Depends on SHARED being set first; for the disconnected bus, the token is that bus object
	 * itself.
	 */
	public static final Object		GLOBAL_TOKEN	= SHARED.globalToken();

	public interface IEventHandler {
		void handleEvent(GluEventBus eventBus, Object token, String handlerId, Event evt) throws Exception;
	}

	/**
	 * Presents the four fields as a fixed, read-only Map. The key set is always channel, action,
	 * sender and data, so size is 4 and containsKey is true for these keys even when a field is
	 * null. Every mutating Map method throws UnsupportedOperationException, though the public
	 * fields themselves can still be assigned.
	 */
	public static class Event implements Map<String, Object>
	{
		private static final String				EVT_CHANNEL = "channel";
		private static final String				EVT_ACTION = "action";
		private static final String				EVT_SENDER = "sender";
		private static final String				EVT_DATA = "data";

		private static final Set<String>		KEYS = createKeys();

		public String						channel;
		public String						action;
		public String						sender;
		public Map<String, Object>	data;

		public Event() {
		}

		public Event(String channel, String action, String sender, Map<String, Object> data) {
			this.channel = channel;
			this.action = action;
			this.sender = sender;
			this.data = data;
		}

		@Override
		public int size() {
			return keySet().size();
		}

		@Override
		public boolean isEmpty() {
			return size() == 0;
		}

		@Override
		public boolean containsKey(Object key) {
			return KEYS.contains(key);
		}

		@Override
		public boolean containsValue(Object value) {
			return values().contains(value);
		}

		@Override
		public Object get(Object key) {
			if (key == null) {
				return null;
			}

			if (key.equals(EVT_CHANNEL))
				return channel;
			if (key.equals(EVT_ACTION))
				return action;
			if (key.equals(EVT_SENDER))
				return sender;
			if (key.equals(EVT_DATA))
				return data;
			return null;
		}

		@Override
		public Object put(String key, Object value) {

			throw new UnsupportedOperationException();
		}

		@Override
		public Object remove(Object key) {

			throw new UnsupportedOperationException();
		}

		@Override
		public void putAll(@NonNull Map<? extends String,?> map) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}

		@NonNull
		@Override
		public Set<String> keySet() {
			return KEYS;
		}

		@NonNull
		@Override
		public Collection<Object> values() {
			// The order matches the fields: channel, action, sender, data. Null fields appear as
			// null entries.
			return Arrays.asList(channel, action, sender, data);
		}

		@NonNull
		@Override
		public Set<Entry<String, Object>> entrySet() {
            // A fresh set is built on every call, so its entries reflect the field values at that
            // moment.
            Set<Entry<String, Object>> entries = new HashSet<>();
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
			return entries;
		}

		private static Set<String> createKeys() {
            Set<String> keys = new HashSet<>();
			keys.add(EVT_CHANNEL);
			keys.add(EVT_ACTION);
			keys.add(EVT_SENDER);
			keys.add(EVT_DATA);
			return keys;
		}
	}

	private static class DisconnectedEventBus extends GluEventBus
	{
		@Override
		public boolean isConnected() {
			return false;
		}

		@Override
		protected Object globalToken() {
			return this;
		}

		/**
		 * Never registers the handler. Instead, the handler gets one "unsubscribed" event on
		 * channel "#me" straight away on the caller's thread, and the returned token is null.
		 * Exceptions from the handler are logged, not rethrown.
		 */
		@Override
		public Object subscribe(Object token, String handlerId, Collection<String> channels, IEventHandler handler) {
			if (handler != null) {
				try {
					handler.handleEvent(this, token, handlerId, new Event("#me", "unsubscribed", "@eb.disconnected", null));
				} catch (Exception e) {
					Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
				}
			}
			return null;
		}

		@Override
		public void unsubscribe(Object token) { }

		@Override
		public void publish(Object token, Event evt) { }
	}

	/**
	 * NoClassDefFoundError here means the central-services classes are missing at run time, so the
	 * module falls back to the disconnected bus instead of failing class initialisation.
	 */
	private static GluEventBus createEventBus()
	{
		try {
			IServerEventBus bus = ServerEventBus.getShared();
			return new RealEventBus(bus);
		}
		catch (NoClassDefFoundError e) {
			return DISCONNECTED;
		}
	}

	private static class RealEventBus extends GluEventBus
	{
		private final IServerEventBus		mEventBus;

		public RealEventBus(IServerEventBus eventBus)
		{
			mEventBus = eventBus;
		}

		@Override
		public boolean isConnected() {
			return true;
		}

		@Override
		protected Object globalToken() {
			return mEventBus.globalToken();
		}

		@Override
		public Object subscribe(Object token, String handlerId, Collection<String> channels, final IEventHandler handler)
		{
			// Adapts the handler: each raw message map is copied field by field into a new Event,
			// and a null message is passed on as a null Event. A null handler registers a null
			// server handler.
			IServerEventHandler serverHandler = handler == null ? null : new IServerEventHandler() {
				@Override
				@SuppressWarnings("unchecked")
				public void handleEvent(IServerEventBus eventBus, Object token, String handlerId, Map<String, Object> data) throws Exception {
					Event evt = data == null ? null : new Event();
					if (evt != null) {
						evt.channel = (String) data.get(Event.EVT_CHANNEL);
						evt.action = (String) data.get(Event.EVT_ACTION);
						evt.sender = (String) data.get(Event.EVT_SENDER);
						evt.data = (Map<String, Object>) data.get(Event.EVT_DATA);
					}
					handler.handleEvent(RealEventBus.this, token, handlerId, evt);
				}
			};
			return mEventBus.subscribe(token, handlerId, channels, serverHandler);
		}

		@Override
		public void unsubscribe(Object token) {
			mEventBus.unsubscribe(token);
		}

		@Override
		public void publish(Object token, Event evt) {
			mEventBus.publish(token, evt);
		}
	}
}
