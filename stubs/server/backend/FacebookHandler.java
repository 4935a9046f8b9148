// Backend stand-in, Facebook's part: what the Facebook SDK 3.23.1 and the app talk to on m.facebook.com (the web dialogs) and
// graph.facebook.com (the Graph API v2.2), both resolved here through stubs/hosts. The log-in dialog signs in the phone's Facebook
// account (-Dfacebook.account=E-MAIL, else the seed's facebook.phone_account: Facebook's own log-in form can't be shown here),
// grants the app the permissions it asks for and redirects to the SDK's fbconnect:// address with a token it issues; the
// app-request dialog sends a request to friends; the Graph calls are answered from the seed's Facebook accounts. A token it never
// issued is refused (Graph error 190).
package backend;

import static backend.BackendServer.*;
import static backend.Store.blank;
import static backend.Store.str;

import com.google.gson.*;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class FacebookHandler {
	static void register() {
		route("GET", "/v2\\.2/dialog/oauth", NONE, FacebookHandler::logIn);
		route("GET", "/v2\\.2/dialog/apprequests", NONE, FacebookHandler::appRequest);
		route("GET", "/v2\\.2/(me|me/permissions|me/invitable_friends)", NONE, c -> graph(c.p[0], c.query));
		route("POST", "/", NONE, FacebookHandler::batch);
		// The real Graph API answers a picture request with a redirect to the image by default and
		// honours its size and type parameters. This stub serves one of six bundled images itself,
		// picked by the id modulo 6, and ignores those parameters.
		route("GET", "(?:/v2\\.2)?/{}/picture", NONE, c -> {
			if (!store.fbAccounts.containsKey(c.p[0])) throw halt(404);
			return new Store.Media(Store.avatar((int) (Long.parseLong(c.p[0]) % 6)), "image/png");
		});
	}

	/** Whether the token is one this stand-in issued to that Facebook account. */
	static boolean issued(String token, String fbId) {
		return token != null && fbId != null && fbId.equals(store.fbTokens.get(token));
	}

	/** The account a token was issued to, or null. */
	static JsonObject owner(String token) {
		String id = token == null ? null : store.fbTokens.get(token);
		return id == null ? null : store.fbAccounts.get(id);
	}

	/** GET dialog/oauth?redirect_uri=&scope=&e2e=: the phone's account logs in and grants the scope. */
	static Object logIn(Call c) throws Exception {
		String email = System.getProperty("facebook.account", store.fbPhoneAccount);
		for (JsonObject account : store.fbAccounts.values()) if (str(account, "email").equalsIgnoreCase(email)) {
			String id = str(account, "id"), token = store.token();
			Set<String> granted = store.fbGrants.computeIfAbsent(id, k -> new TreeSet<>(List.of("public_profile")));
			if (!blank(c.q("scope"))) granted.addAll(Arrays.asList(c.q("scope").split(",")));
			store.fbTokens.put(token, id);
			return redirect(c, "#", "access_token", token, "expires_in", "5184000", "granted_scopes", String.join(",", granted),
				"denied_scopes", "", "e2e", c.q("e2e"));
		}
		log("no Facebook account " + email + " on this phone: set facebook.phone_account in seed.json or -Dfacebook.account=");
		return new Store.Media("<html><body>Log in to Facebook</body></html>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	/** GET dialog/apprequests?access_token=&to=&message=: sends the request to those friends. */
	static Object appRequest(Call c) throws Exception {
		JsonObject from = owner(c.q("access_token"));
		if (from == null) return redirect(c, "?", "error_code", "190", "error_message", "Invalid OAuth access token.");
		List<String> to = blank(c.q("to")) ? List.of() : Arrays.asList(c.q("to").split(","));
		if (to.isEmpty() || !friends(from).containsAll(to)) return redirect(c, "?", "error_code", "100", "error_message", "Invalid recipients.");
		int id = store.next("fbrequest");
		store.fbRequests.add(m("request", id, "from", str(from, "id"), "to", to, "message", c.q("message")));
		List<String> kv = new ArrayList<>(List.of("request", String.valueOf(id)));
		for (int i = 0; i < to.size(); i++) kv.addAll(List.of("to[" + i + "]", to.get(i)));
		return redirect(c, "?", kv.toArray(new String[0]));
	}

	/** 302 to the dialog's redirect_uri with the results (after sep: "?" or "#"), as Facebook's dialogs end. */
	static Object redirect(Call c, String sep, String... kv) throws Exception {
		if (blank(c.q("redirect_uri"))) throw halt(400);
		StringBuilder url = new StringBuilder(c.q("redirect_uri")).append(sep);
		for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) {
			if (url.charAt(url.length() - 1) != sep.charAt(0)) url.append('&');
			url.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		c.x.getResponseHeaders().set("Location", url.toString());
		return new Reply(302, null);
	}

	/** A Graph call for the token's account: me (?fields=), me/permissions, me/invitable_friends (friends not on the app). */
	static Reply graph(String path, Map<String, String> params) {
		JsonObject me = owner(params.get("access_token"));
		if (me == null) return new Reply(400, m("error", m("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
		List<Object> data = new ArrayList<>();
		switch (path) {
			case "me":
				Map<String, Object> out = new LinkedHashMap<>();
				List<String> fields = blank(params.get("fields")) ? null : Arrays.asList(params.get("fields").split(","));
				for (Map.Entry<String, JsonElement> e : me.entrySet())
					if (!e.getKey().equals("friends") && (fields == null || fields.contains(e.getKey()))) out.put(e.getKey(), e.getValue().getAsString());
				return new Reply(200, out);
			case "me/permissions":
				for (String p : store.fbGrants.getOrDefault(str(me, "id"), Set.of())) data.add(m("permission", p, "status", "granted"));
				return new Reply(200, m("data", data));
			case "me/invitable_friends":
				for (String id : friends(me)) if (AccountHandler.byFb(id) == null)
					data.add(m("id", id, "name", str(store.fbAccounts.get(id), "name"), "picture",
						m("data", m("is_silhouette", false, "url", "https://graph.facebook.com/v2.2/" + id + "/picture"))));
				return new Reply(200, m("data", data));
			default:
				return new Reply(404, m("error", m("message", "Unknown path components: /" + path, "type", "OAuthException", "code", 2500)));
		}
	}

	/** POST / batch=[{method, relative_url}] (the SDK's batches): each call answered as alone -> [{code, headers, body}]. */
	static Object batch(Call c) {
		List<Object> out = new ArrayList<>();
		// Real Graph batches honour each call's method and body and return the response headers.
		// This stub reads only relative_url, treats every call as a read of the paths graph knows,
		// and always returns an empty headers list.
		for (JsonElement e : new JsonParser().parse(c.need("batch")).getAsJsonArray()) {
			String url = str(e.getAsJsonObject(), "relative_url").replaceFirst("^/?v2\\.2/", "");
			Map<String, String> params = new HashMap<>();
			parsePairs(url.contains("?") ? url.substring(url.indexOf('?') + 1) : null, params::putIfAbsent);
			if (c.f("access_token") != null) params.putIfAbsent("access_token", c.f("access_token"));
			Reply r = graph(url.replaceFirst("\\?.*", ""), params);
			out.add(m("code", r.code(), "headers", List.of(), "body", GSON.toJson(r.body())));
		}
		return out;
	}

	/** The account's friends: those it names and those that name it. */
	static List<String> friends(JsonObject account) {
		List<String> out = new ArrayList<>();
		String id = str(account, "id");
		for (JsonObject other : store.fbAccounts.values())
			if (names(account, str(other, "id")) || names(other, id)) out.add(str(other, "id"));
		return out;
	}

	static boolean names(JsonObject account, String id) {
		return account.has("friends") && account.getAsJsonArray("friends").contains(new JsonPrimitive(id));
	}
}
