/*
 * Runs login and report requests from the app's local web page to the community server over HTTPS,
 * keeping session cookies in native storage. request validates the call through
 * CommunityRequestPolicy, registers an Operation, then queues it on one background thread. That
 * thread loads the stored state, calls api, persists any cookies the reply set, and resolves with
 * the filtered reply from safe. cancel marks an operation and disconnects its connection. Logout
 * and destroy increment epoch, so every later current check in older work throws. operations,
 * cancelled, active, epoch and the store's save and clear calls are coordinated through lock.
 */
package ru.bratalio.drive;

import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "KosheyCommunity")
public final class KosheyCommunityPlugin extends Plugin {
	/**
	 * A single worker runs operations one at a time in submission order, so one operation's load,
	 * network call and save never interleave with another's.
	 */
	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	private final Object lock = new Object();
	private final Map<String, Operation> operations = new HashMap<>();
	/**
	 * Maps an operation id to its cancel time. Insertion order lets pruning drop the oldest entry
	 * first.
	 */
	private final LinkedHashMap<String, Long> cancelled = new LinkedHashMap<>();
	/**
	 * Holds the operation being run on the worker thread, so current and api can find it without
	 * it being passed in. It is null on other threads.
	 */
	private final ThreadLocal<Operation> running = new ThreadLocal<>();
	private CommunitySessionStore store;
	/**
	 * The connection currently open, kept so logout and destroy can disconnect it.
	 */
	private HttpsURLConnection active;
	/**
	 * Generation counter raised by logout and destroy. Each operation captures it at start and
	 * compares it in current.
	 */
	private int epoch;

	@Override
	public void load() {
		CommunityCookieBarrier.install();
		store = new CommunitySessionStore(getContext());
	}

	/**
	 * The WebView URL may only be read on the UI thread, so other threads post a FutureTask and
	 * wait up to 3 seconds. A timeout or any exception counts as not local.
	 */
	private boolean localCaller() {
		try {
			if (Looper.myLooper() == Looper.getMainLooper())
				return CommunityRequestPolicy.localCaller(getBridge().getWebView().getUrl());
			FutureTask<Boolean> task = new FutureTask<>(() -> CommunityRequestPolicy.localCaller(getBridge().getWebView().getUrl()));
			getActivity().runOnUiThread(task);
			return task.get(3L, TimeUnit.SECONDS);
		} catch (Exception error) {
			return false;
		}
	}

	/* Fails when the epoch has moved on (logout or destroy) or the running operation was cancelled. */
	private void current(int expectedEpoch) {
		synchronized (lock) {
			// On the plugin-call thread running.get() is null, so only the epoch is compared
			// there.
			if (expectedEpoch != epoch || running.get() != null && running.get().cancelled)
				throw new IllegalStateException("stale_operation");
		}
	}

	/**
	 * Accepts only the 8-4-4-4-12 hex UUID layout, in either letter case.
	 */
	private static boolean operationId(String value) {
		return value != null && value.matches("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$");
	}

	/**
	 * Must be called under lock. Drops entries older than 120 seconds on the monotonic clock, then
	 * removes the oldest until at most 128 remain.
	 */
	private void pruneCancellations() {
		long now = SystemClock.elapsedRealtime();
		cancelled.entrySet().removeIf(item -> now - item.getValue() > 120000L);
		while (cancelled.size() > 128)
			cancelled.remove(cancelled.keySet().iterator().next());
	}

	@PluginMethod
	public void cancel(PluginCall call) {
		String operationId = call.getString("operationId");
		// A length of 1 means operationId must be the call's only key.
		if (!localCaller() || call.getData().length() != 1 || !operationId(operationId)) {
			call.reject("Этот запрос не разрешён.", "invalid_native_request");
			return;
		}
		synchronized (lock) {
			pruneCancellations();
			// The cancellation is recorded even when no operation with this id is registered yet,
			// so a later request reusing the id is refused at the duplicate check.
			cancelled.put(operationId, SystemClock.elapsedRealtime());
			pruneCancellations();
			Operation operation = operations.get(operationId);
			if (operation != null) {
				operation.cancelled = true;
				// Disconnecting makes the worker's blocked read or write throw, ending the
				// operation early.
				if (operation.connection != null)
					operation.connection.disconnect();
			}
		}
		call.resolve(new JSObject().put("cancelled", true));
	}

	/**
	 * Saving under lock after the epoch check keeps a stale operation from overwriting state that
	 * a logout has just changed.
	 */
	private void persist(CommunitySessionStore.State state, int expectedEpoch) throws Exception {
		synchronized (lock) {
			current(expectedEpoch);
			store.save(state);
		}
	}

	/**
	 * Copies only top-level keys; nested objects and arrays are stored as they are.
	 */
	private static Map<String, Object> fields(JSONObject source) throws Exception {
		Map<String, Object> out = new HashMap<>();
		for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
			String key = keys.next();
			out.put(key, source.get(key));
		}
		return out;
	}

	@PluginMethod
	public void request(PluginCall call) {
		if (!localCaller()) {
			call.reject("Запрос входа недоступен.", "invalid_native_request");
			return;
		}
		String action = call.getString("action");
		String operationId = call.getString("operationId");
		final CommunityRequestPolicy.Request request;
		try {
			if (!operationId(operationId))
				throw new IllegalArgumentException();
			// A report call must carry exactly action, operationId and report, and report exactly
			// path and body. Other actions must carry only action and operationId.
			if ("report".equals(action)) {
				if (call.getData().length() != 3)
					throw new IllegalArgumentException();
				JSONObject report = call.getObject("report");
				if (report == null || report.length() != 2)
					throw new IllegalArgumentException();
				request = CommunityRequestPolicy.request(action, report.getString("path"), fields(report.getJSONObject("body")));
			} else {
				if (call.getData().length() != 2)
					throw new IllegalArgumentException();
				request = CommunityRequestPolicy.request(action, null, null);
			}
		} catch (Exception error) {
			call.reject("Этот запрос не разрешён.", "invalid_native_request");
			return;
		}
		Operation operation = new Operation(operationId);
		final int start;
		try {
			synchronized (lock) {
				pruneCancellations();
				// Refuses ids that were cancelled or are already running, and refuses work once 16
				// operations are pending.
				if (cancelled.containsKey(operationId) || operations.containsKey(operationId) || operations.size() >= 16)
					throw new IllegalStateException();
				operations.put(operationId, operation);
				// Raising the epoch in the same lock makes every queued or running operation fail
				// its next current check. Saving revocationPending before any network call means
				// that if logout fails, the next request first retries revocation.
				if ("logout".equals(action)) {
					epoch += 1;
					if (active != null)
						active.disconnect();
					CommunitySessionStore.State revoked = store.load();
					revoked.revocationPending = true;
					store.save(revoked);
				}
				// Read after any increment, so a logout operation carries the new epoch and is not
				// treated as stale itself.
				start = epoch;
			}
		} catch (Exception error) {
			synchronized (lock) {
				// Removes the entry only if it is this operation. For a duplicate id, the
				// registered operation belongs to the earlier call and stays.
				if (operations.get(operationId) == operation)
					operations.remove(operationId);
			}
			call.reject("Не удалось подготовить запрос. Повтори при доступном устройстве.", "native_access_unavailable");
			return;
		}
		queue.execute(() -> {
			running.set(operation);
			try {
				current(start);
				CommunitySessionStore.State state = store.load();
				// The revocation counts only as a 200 reply whose authenticated is exactly false.
				// Anything else throws and fails the original request too.
				if ("logout".equals(action) || state.revocationPending) {
					Reply revocation = api(CommunityRequestPolicy.request("logout", null, null), state, start);
					if (revocation.status != 200 || !Boolean.FALSE.equals(revocation.data.opt("authenticated")))
						throw new IllegalStateException();
					synchronized (lock) {
						current(start);
						store.clear();
					}
					if ("logout".equals(action)) {
						call.resolve(new JSObject().put("status", 200).put("data", new JSObject().put("authenticated", false).put("logoutComplete", true)));
						return;
					}
					// After revoking, a non-logout request continues with an empty cookie state.
					state = new CommunitySessionStore.State();
				}
				Reply reply = api(request, state, start);
				persist(state, start);
				call.resolve(new JSObject().put("status", reply.status).put("data", safe(reply)));
			} catch (Exception error) {
				// A failed logout still resolves, with logoutComplete false. revocationPending
				// stays saved because only store.clear removes it.
				if ("logout".equals(action)) {
					call.resolve(new JSObject().put("status", 200).put("data", new JSObject().put("authenticated", false).put("logoutComplete", false)));
				} else
					call.reject("Не удалось проверить вход. Проверь сеть и повтори.", "native_access_unavailable");
			} finally {
				// The worker thread is reused, so the ThreadLocal must not leak into the next
				// operation.
				running.remove();
				synchronized (lock) {
					if (operations.get(operationId) == operation)
						operations.remove(operationId);
				}
			}
		});
	}

	private Reply api(CommunityRequestPolicy.Request request, CommunitySessionStore.State state, int start) throws Exception {
		current(start);
		// The 30-second deadline bounds the whole response body read below. Connect and each read
		// are limited to 15 seconds separately.
		long deadline = SystemClock.elapsedRealtime() + 30_000L;
		CommunityCookieBarrier.install();
		URL url = new URL(CommunityRequestPolicy.ORIGIN + request.path);
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		// Redirects are not followed, and 3xx statuses are rejected below, so cookies are sent
		// only to the configured origin.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15_000);
		connection.setReadTimeout(15_000);
		connection.setUseCaches(false);
		connection.setRequestMethod(request.method);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Origin", CommunityRequestPolicy.ORIGIN);
		connection.setRequestProperty("User-Agent", "KosheyDrive-Android-Community/1");
		StringBuilder cookie = new StringBuilder();
		long now = System.currentTimeMillis();
		// Only cookies still valid now are sent, joined as "a=1; b=2".
		for (CommunitySessionStore.Cookie value : state.cookies.values()) {
			if (CommunitySessionStore.valid(value, now)) {
				if (cookie.length() > 0)
					cookie.append("; ");
				cookie.append(value.name).append('=').append(value.value);
			}
		}
		if (cookie.length() > 0)
			connection.setRequestProperty("Cookie", cookie.toString());
		// Registering under lock after the epoch check lets cancel and logout find and disconnect
		// this connection.
		synchronized (lock) {
			current(start);
			active = connection;
			running.get().connection = connection;
		}
		try {
			if (request.body != null) {
				byte[] body = new JSONObject(request.body).toString().getBytes(StandardCharsets.UTF_8);
				// The serialized body is limited to 4,000 bytes.
				if (body.length > 4_000)
					throw new IllegalArgumentException();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setFixedLengthStreamingMode(body.length);
				current(start);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(body);
				}
			}
			current(start);
			int status = connection.getResponseCode();
			current(start);
			// Accepts 2xx and 4xx–5xx JSON replies from HOST only. A missing content type becomes
			// the string "null", which fails the prefix test.
			if (status < 200 || status > 599 || status >= 300 && status < 400 || !CommunityRequestPolicy.HOST.equals(connection.getURL().getHost()) || !String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT).startsWith("application/json"))
				throw new IllegalStateException();
			JSONObject json;
			// Replies with status 400 or above carry their body on the error stream.
			try (InputStream raw = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
				if (raw == null)
					throw new IllegalStateException();
				try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
					byte[] data = new byte[4096];
					// The whole body must arrive before the overall deadline, not just each chunk.
					for (;;) {
						long remaining = deadline - SystemClock.elapsedRealtime();
						if (remaining <= 0)
							throw new IllegalStateException();
						// The read timeout shrinks to what is left of the deadline. For example,
						// with 4,000 ms left, the next read may block at most 4,000 ms.
						connection.setReadTimeout((int) Math.min(15_000L, remaining));
						int readCount = raw.read(data);
						if (readCount == -1)
							break;
						// Caps the body at 200,000 bytes.
						if (buffer.size() + readCount > 200_000)
							throw new IllegalStateException();
						buffer.write(data, 0, readCount);
					}
					json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
				}
			}
			// Cookies are applied only after the body parsed and the operation is still current.
			current(start);
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
				if (header.getKey() != null && "Set-Cookie".equalsIgnoreCase(header.getKey()))
					for (String value : header.getValue())
						acceptCookies(value, state);
			return new Reply(status, json);
		} finally {
			// Unregisters before disconnecting, so cancel never targets a finished connection.
			synchronized (lock) {
				if (active == connection)
					active = null;
				if (running.get() != null)
					running.get().connection = null;
			}
			connection.disconnect();
		}
	}

	/**
	 * Keeps only known cookie names that are host-only (no Domain), have path "/", and are Secure
	 * and HttpOnly. Max-Age 0 deletes the cookie. Values from 1 to 31,622,400 seconds (366 days)
	 * store an absolute expiry. Other values, such as the -1 HttpCookie gives a session cookie,
	 * are ignored.
	 */
	private void acceptCookies(String value, CommunitySessionStore.State state) {
		// Header values over 2,048 characters or containing CR or LF are skipped whole.
		if (value == null || value.length() > 2048 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)
			return;
		try {
			for (HttpCookie item : HttpCookie.parse(value)) {
				if (!CommunitySessionStore.knownName(item.getName()) || item.getDomain() != null && !item.getDomain().isEmpty() || !"/".equals(item.getPath()) || !item.getSecure() || !item.isHttpOnly())
					continue;
				long ttl = item.getMaxAge();
				if (ttl == 0L)
					state.cookies.remove(item.getName());
				else if (ttl >= 1L && ttl <= 31_622_400L) {
					CommunitySessionStore.Cookie next = new CommunitySessionStore.Cookie(item.getName(), item.getValue(), System.currentTimeMillis() + ttl * 1000L);
					if (CommunitySessionStore.valid(next, System.currentTimeMillis()))
						state.cookies.put(next.name, next);
				}
			}
		} catch (IllegalArgumentException ignored) {
			/* Malformed Set-Cookie headers are ignored. */
		}
	}

	/**
	 * Builds the JavaScript reply from an allow-list: named booleans, finite numbers as doubles,
	 * strings matching exact patterns, and a point that is null or filtered to short strings and
	 * finite numbers. Every other field is dropped. Statuses of 400 and above add a fixed message,
	 * with a distinct one for 429.
	 */
	private JSObject safe(Reply reply) throws Exception {
		JSObject out = new JSObject();
		for (String key : new String[] {"authenticated", "pending", "rejected", "telegramAvailable", "codeIssuanceAvailable", "ok", "hidden", "merged"})
			if (reply.data.opt(key) instanceof Boolean)
				out.put(key, reply.data.getBoolean(key));
		for (String key : new String[] {"expiresAt", "negativeCount", "requiredNegativeCount"})
			if (reply.data.opt(key) instanceof Number && Double.isFinite(reply.data.getDouble(key)))
				out.put(key, reply.data.getDouble(key));
		String verification = reply.data.optString("verification", "");
		if (verification.matches("^[0-9]{6}$"))
			out.put("verification", verification);
		String telegramUrl = reply.data.optString("telegramUrl", "");
		if (telegramUrl.matches("^https://t\\.me/example_map_bot\\?start=kdmap_[A-Za-z0-9_-]{24}$"))
			out.put("telegramUrl", telegramUrl);
		String code = reply.data.optString("code", "");
		if (code.matches("^[a-z_]{1,64}$"))
			out.put("code", code);
		String action = reply.data.optString("action", "");
		if (action.matches("^(created|confirmed|absent)$"))
			out.put("action", action);
		String id = reply.data.optString("id", "");
		if (id.matches("^(koshey|external):[1-9][0-9]{0,15}$"))
			out.put("id", id);
		if (reply.data.opt("point") == JSONObject.NULL)
			out.put("point", JSONObject.NULL);
		else if (reply.data.opt("point") instanceof JSONObject) {
			JSONObject source = reply.data.getJSONObject("point");
			JSObject point = new JSObject();
			for (String key : new String[] {"id", "sourceId", "source", "origin", "createdAt", "updatedAt", "lastUserConfirmedAt", "timeBasis"})
				if (source.opt(key) instanceof String && source.getString(key).length() <= 160)
					point.put(key, source.getString(key));
			for (String key : new String[] {"lat", "lng", "radius"})
				if (source.opt(key) instanceof Number && Double.isFinite(source.getDouble(key)))
					point.put(key, source.getDouble(key));
			out.put("point", point);
		}
		if (reply.status >= 400)
			out.put("error", reply.status == 429 ? "Слишком много запросов. Попробуй немного позже." : "Не удалось завершить запрос. Подтверди Telegram и повтори.");
		return out;
	}

	@Override
	protected void handleOnDestroy() {
		synchronized (lock) {
			epoch += 1;
			if (active != null)
				active.disconnect();
		}
		queue.shutdownNow();
	}

	/**
	 * cancelled and connection are written under lock by both the caller and the worker threads.
	 */
	private static final class Operation {
		final String id;
		boolean cancelled;
		HttpsURLConnection connection;

		Operation(String id) {
			this.id = id;
		}
	}

	private static final class Reply {
		final int status;
		final JSONObject data;

		Reply(int status, JSONObject data) {
			this.status = status;
			this.data = data;
		}
	}
}
