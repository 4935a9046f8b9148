// Backend stand-in: accounts, log-in, sign-up, own user record, settings, languages, location, Facebook link and feedback.
package backend;

import static backend.BackendServer.*;
import static backend.Store.blank;

import backend.Store.User;
import com.google.gson.*;
import java.util.*;

final class AccountHandler {
	static void register() {
		route("GET", "/api/login", NONE, AccountHandler::login);
		route("GET", "/api/fbuser/{}", NONE, AccountHandler::fbUser);
		route("POST", "/api/fbuser", NONE, c -> signUp(c, true));
		route("POST", "/api/user", NONE, c -> signUp(c, false));
		route("GET", "/api/authenticationemail/{}", NONE, c -> {
			User u = byEmail(c.p[0]);
			if (u == null) throw halt(400);
			store.feedback.add(m("type", "authentication_email", "user_id", u.id, "timestamp", Store.now()));
			return m("email", u.email, "status", u.status);
		});
		route("GET", "/api/configuration", NONE, c -> m("Configuration", store.config, "Levels", store.levels));
		route("GET", "/api/user/{}", SELF, c -> userRecord(c.me));
		route("POST", "/api/gcm", BASIC, c -> gcm(c, c.need("reg_id"), "active"));
		route("PUT", "/api/gcm/{}", BASIC, c -> gcm(c, c.p[0], c.jOneOf("status", "active", "deactivated")));
		route("PUT", "/api/gcm", BASIC, c -> gcm(c, "", c.jOneOf("status", "deactivated")));
		route("PUT", "/api/applanguage/{}", SELF, c -> {
			String l = c.j("language");
			if (blank(l)) throw halt(400);
			c.me.appLanguage = l;
			return m("user_id", c.me.id, "language", l);
		});
		route("PUT", "/api/setting/{}", BASIC, c -> {
			if (!Arrays.asList(Store.SETTINGS).contains(c.p[0])) throw halt(400);
			String st = c.jOneOf("status", "active", "deactivated");
			c.me.settings.put(c.p[0], st);
			return m("setting", c.p[0], "status", st, "user_id", c.me.id);
		});
		route("PUT", "/api/questionfilter/{}", SELF, c -> filter(c, "current_question_"));
		route("PUT", "/api/peoplefilter/{}", SELF, c -> filter(c, "browse_"));
		route("PUT", "/api/location/{}", SELF, c -> {
			String city = c.j("city");
			if (blank(city)) throw halt(400);
			store.setLocation(c.me, city, c.j("country"), Store.dbl(c.j("latitude")), Store.dbl(c.j("longitude")));
			return m("city", c.me.city, "country", c.me.country, "continent", c.me.continent);
		});
		route("PUT", "/api/basicinfo/{}", SELF, c -> {
			String name = c.j("user_name"), bd = c.j("user_birthday"), country = c.j("user_country");
			if (blank(name)) throw halt(400);
			if (bd != null && !bd.matches("\\d{4}[/-]\\d{1,2}[/-]\\d{1,2}")) throw halt(400);
			c.me.name = name.trim();
			if (!blank(bd)) c.me.birthday = bd;
			if (!blank(country)) c.me.assocCountry = country;
			return m("user_name", c.me.name, "user_birthday", c.me.birthday, "user_country", c.me.assocCountry);
		});
		route("PUT", "/api/nativelanguage/{}", SELF, c -> {
			String l = c.j("native_language");
			if (blank(l)) throw halt(400);
			if (c.me.nativeChanged) throw halt(402);
			c.me.nativeLang = l;
			c.me.spoken.remove(l);
			c.me.nativeChanged = true;
			c.me.settings.put("native_language_changed", "active");
			return m("user_id", c.me.id, "native_language", l);
		});
		route("POST", "/api/spokenlanguage", BASIC, c -> {
			if (!c.has("spoken[]")) throw halt(400);
			c.me.spoken = c.fl("spoken[]");
			c.me.spoken.remove(c.me.nativeLang);
			return Store.langList(c.me.spoken);
		});
		route("POST", "/api/interestlanguage", BASIC, c -> {
			if (!c.has("interested[]")) throw halt(400);
			c.me.interested = c.fl("interested[]");
			return Store.langList(c.me.interested);
		});
		route("POST", "/api/profilepicture", BASIC, c -> {
			Store.Media pic = c.file("pic");
			if (pic != null && pic.data().length > 0) c.me.profilePic = store.save("pic/users", "u" + c.me.id, pic, ".jpg");
			else if ("true".equals(c.f("fb_pic")) && !blank(c.me.fbId)) c.me.profilePic = null;
			else throw halt(400);
			return m("pic_name", c.me.profilePic);
		});
		route("POST", "/api/fbupgrade", BASIC, c -> {
			String id = c.need("fb_id"), tok = c.need("fb_authtoken");
			if (!FacebookHandler.issued(tok, id)) throw halt(401);
			if (!blank(c.me.fbId) || byFb(id) != null) throw halt(400);
			c.me.fbId = id;
			c.me.fbToken = tok;
			int bonus = store.cfg("connect_fb_bonus_credits");
			c.me.credits += bonus;
			store.notify(c.me.id, "system_message", m("msg_id", 7, "credits", bonus, "user_credits", c.me.credits), true);
			return m("user_id", c.me.id, "fb_id", id, "credits", bonus);
		});
		route("GET", "/api/fbpagestatus/{}", SELF, c -> {
			if (store.on(c.me, "fb_fanpage_liked")) throw halt(402);
			if (blank(c.me.fbId)) throw halt(400);
			c.me.settings.put("fb_fanpage_liked", "active");
			int bonus = store.cfg("like_fanpage_bonus_credits");
			c.me.credits += bonus;
			return m("user_id", c.me.id, "credits", bonus, "user_credits", c.me.credits);
		});
		route("PUT", "/api/fbaccesstoken/{}", SELF, c -> {
			String tok = c.j("fb_accesstoken");
			if (blank(tok) || blank(c.me.fbId)) throw halt(400);
			c.me.fbToken = tok;
			return m("user_id", c.me.id);
		});
		route("POST", "/api/fbshareanswer", BASIC, c -> {
			Store.Answer a = store.answers.get(Store.toInt(c.need("answer_id")));
			if (a == null) throw halt(400);
			if (a.userId != c.me.id) throw halt(401);
			if (!FacebookHandler.issued(c.me.fbToken, c.me.fbId)) throw halt(402);
			boolean first = store.shares.stream().noneMatch(s -> s.get("answer_id").equals(a.id));
			store.shares.add(m("answer_id", a.id, "user_id", c.me.id, "timestamp", Store.now()));
			int credits = first ? store.cfg("credits_sharing_content") : 0;
			c.me.credits += credits;
			return m("answer_id", a.id, "credits", credits);
		});
		route("POST", "/api/feedback", BASIC, c -> {
			Map<String, Object> f = m("feedback_id", store.next("feedback"), "user_id", c.me.id, "type", c.need("type"),
				"text", c.need("text"), "timestamp", Store.now());
			store.feedback.add(f);
			return m("feedback_id", f.get("feedback_id"));
		});
	}

	static User byEmail(String email) {
		for (User u : store.users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	static User byFb(String fbId) {
		for (User u : store.users.values()) if (fbId != null && fbId.equals(u.fbId)) return u;
		return null;
	}

	static Object login(Call c) {
		String[] b = c.basic();
		User u = b == null ? null : byEmail(b[0]);
		if (u == null || u.password == null || !u.password.equals(b[1])) throw halt(401);
		u.lastSeen = Store.now();
		return m("id", u.id, "norroza_authtoken", u.token);
	}

	static Object fbUser(Call c) {
		if (!FacebookHandler.issued(c.q("access_token"), c.p[0])) throw halt(401);
		User u = byFb(c.p[0]);
		if (u != null) {
			u.fbToken = c.q("access_token");
			u.lastSeen = Store.now();
			return List.of(m("id", u.id, "norroza_authtoken", u.token));
		}
		String email = c.q("email");
		if (!blank(email) && byEmail(email) != null) return new Reply(202, null);
		return new Reply(204, null);
	}

	static Object signUp(Call c, boolean fb) {
		JsonObject o = new JsonObject();
		for (String k : new String[] {"name", "email", "password", "gender", "birthday", "assoc_country", "native_language", "city",
			"latitude", "longitude", "country", "fb_id", "fb_authtoken"}) if (!blank(c.f(k))) o.addProperty(k, c.f(k));
		for (String k : new String[] {"spoken", "interested"}) {
			JsonArray a = new JsonArray();
			for (String l : c.fl(k + "[]")) a.add(new JsonPrimitive(l));
			o.add(k, a);
		}
		if (fb && !FacebookHandler.issued(c.need("fb_authtoken"), c.need("fb_id"))) throw halt(401);
		if (!fb) c.need("password");
		String email = c.need("email");
		c.need("name");
		c.need("native_language");
		if (!email.contains("@")) throw halt(400);
		if (byEmail(email) != null || (fb && byFb(c.f("fb_id")) != null)) throw halt(409);
		if (!fb) o.remove("fb_id");
		User u = store.newUser(o);
		u.password = c.f("password");
		Store.Media pic = c.file("pic");
		if (pic != null && pic.data().length > 0) u.profilePic = store.save("pic/users", "u" + u.id, pic, ".jpg");
		store.notify(u.id, "system_message", m("msg_id", 1, "user_credits", u.credits), true);
		return m("id", u.id, "norroza_authtoken", u.token);
	}

	static Object gcm(Call c, String reg, String status) {
		if (reg.isEmpty()) {
			for (String[] r : store.gcm.values()) if (r[0].equals(String.valueOf(c.me.id))) r[1] = status;
		} else store.gcm.put(reg, new String[] {String.valueOf(c.me.id), status});
		return m("reg_id", reg, "user_id", c.me.id, "status", status);
	}

	static Object filter(Call c, String prefix) {
		if (blank(c.j(prefix + "target_language"))) throw halt(400);
		Map<String, Object> out = new LinkedHashMap<>();
		for (String k : Store.FILTERS) if (k.startsWith(prefix)) {
			if (c.json().has(k)) c.me.filter.put(k, c.j(k));
			out.put(k, c.me.filter.get(k));
		}
		return out;
	}

	static Object userRecord(User u) {
		if (u.membershipExp != null && Store.toLong(u.membershipExp) > 0 && Store.toLong(u.membershipExp) < Store.now()) {
			u.membershipType = "free";
			u.membershipExp = null;
			store.notify(u.id, "system_message", m("msg_id", 6), true);
		}
		Map<String, Object> user = m("name", u.name, "email", u.email, "profile_pic", u.profilePic, "fb_id", u.fbId,
			"fb_authtoken", u.fbToken, "native_language", u.nativeLang, "assoc_country", u.assocCountry, "birthday", u.birthday,
			"gender", u.gender, "credits", u.credits, "experience", u.experience, "level", store.level(u),
			"points_to_go", store.pointsToGo(u), "city", u.city, "country", u.country, "continent", u.continent,
			"spam_count", u.spamCount, "is_tutor", u.isTutor, "status", u.status, "membership_type", u.membershipType,
			"membership_expiration", u.membershipExp, "app_language", u.appLanguage);
		user.putAll(u.filter);
		List<Object> settings = new ArrayList<>();
		for (Map.Entry<String, String> s : u.settings.entrySet()) settings.add(m("setting_type", s.getKey(), "setting_status", s.getValue()));
		int unreadN = 0;
		for (Store.Notification n : store.notifications.values()) if (n.userId == u.id && n.status.equals("unread")) unreadN++;
		return m("User", user, "Languages", Store.langList(store.languages(u)), "Settings", settings,
			"Spoken", Store.langList(u.spoken), "Interested", Store.langList(u.interested),
			"Unread", m("unread_messages", store.unreadMessages(u), "unread_answers", store.unreadAnswers(u), "unread_notifications", unreadN));
	}
}
