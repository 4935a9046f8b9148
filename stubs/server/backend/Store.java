// Backend stand-in: the in-memory state of the stand-in server (loaded from stubs/server/seed.json) and the rules shared by the handlers.
package backend;

import static backend.BackendServer.m;

import com.google.gson.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.zip.*;

public final class Store {
	public static final String[] SETTINGS = {"new_answer_mobile", "new_answer_email", "new_question_mobile", "new_question_email",
		"new_comment_mobile", "new_comment_email", "new_follower_mobile", "new_follower_email", "answer_classified_mobile",
		"answer_classified_email", "new_xp_mobile", "new_xp_email", "new_credits_mobile", "new_credits_email",
		"question_closed_distribute_mobile", "question_closed_distribute_email", "fb_share_question", "fb_share_answer",
		"show_closed_questions", "hide_my_age", "native_language_changed", "fb_fanpage_liked", "fb_invites_sent", "hide_question",
		"disable_question_notifs", "hide_lxr", "enable_lxr_notifs", "disable_livehelp_notifs", "waitinglist_norroza_live",
		"quickblox_signed_up", "livehelp_available", "livehelp_requested"};
	public static final String[] FILTERS = {"std_target_language", "std_medium_language", "std_target_gender", "std_target_age_from",
		"std_target_age_to", "std_target_location", "std_target_fluency", "std_target_country", "browse_target_language",
		"browse_interest_language", "browse_target_gender", "browse_target_age_from", "browse_target_age_to", "browse_target_location",
		"browse_target_fluency", "browse_target_country", "current_question_target_language", "current_question_target_gender",
		"current_question_target_age_from", "current_question_target_age_to", "current_question_target_location",
		"current_question_target_country", "current_question_target_fluency", "current_question_minimum_credits"};

	public record Media(byte[] data, String type) {}
	public record City(String id, String name, String country, String cc, double lat, double lng, String continent) {}
	public record XpEvent(int user, int amount, long ts, String lang) {}
	public record Comment(int id, int userId, String text, long ts) {}

	public static final class User {
		public int id, credits, experience, spamCount, isTutor;
		public String email, password, token, name, fbId, fbToken, profilePic, nativeLang, assocCountry, birthday, gender, city,
			country, continent, status = "active", membershipType = "free", membershipExp, appLanguage = "en";
		public double lat, lng;
		public boolean nativeChanged;
		public long lastSeen, created;
		public List<String> spoken = new ArrayList<>(), interested = new ArrayList<>();
		public final Map<String, String> settings = new LinkedHashMap<>(), filter = new LinkedHashMap<>();
		public final Set<Integer> following = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
		public final List<Long> votes = new ArrayList<>();
	}

	public static final class Question {
		public int id, userId, credits;
		public String type, text, lang, picture, audio, status = "distributed";
		public long ts;
		public boolean flagged;
		public final Map<Integer, Integer> votes = new HashMap<>();
		public final Set<Integer> flaggers = new HashSet<>();
		public final Map<Integer, Long> bookmarks = new HashMap<>();
		public final List<Comment> comments = new ArrayList<>();
		public final List<Integer> answers = new ArrayList<>();
	}

	public static final class Answer {
		public int id, questionId, userId, credits;
		public String text, pic, audio, status = "new";
		public long ts;
		public boolean read;
		public final Map<Integer, Integer> votes = new HashMap<>();
		public final List<Comment> comments = new ArrayList<>();
	}

	public static final class Message {
		public int id, from, to;
		public String group, text, audio, status = "unread";
		public long ts;
	}

	public static final class Notification {
		public int id, userId;
		public String type, content, status = "unread";
		public long ts;
	}

	public static final class LiveRequest {
		public int id, userId, callId, helperId;
		public String target, medium, type, text, pic, status = "request_open";
		public long received, delivered, finished;
	}

	public static final class LiveCall {
		public int id, requestId, requesterId, helperId, seconds, minutes, spent, earned, ratingId;
		public String status = "accepted", charge;
		public long accepted, started, ended;
	}

	public static final class Code {
		public String code, type;
		public int amount, maxUses;
		public final Set<Integer> usedBy = new HashSet<>();
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Question> questions = new LinkedHashMap<>();
	public final Map<Integer, Answer> answers = new LinkedHashMap<>();
	public final List<Message> messages = new ArrayList<>();
	public final Map<Integer, Notification> notifications = new LinkedHashMap<>();
	public final Map<Integer, List<Map<String, Object>>> pushes = new HashMap<>(), signals = new HashMap<>();
	public final List<XpEvent> xp = new ArrayList<>();
	public final Map<String, String[]> gcm = new LinkedHashMap<>();
	public final Map<String, Code> codes = new LinkedHashMap<>();
	public final Set<String> orders = new HashSet<>();
	public final List<Map<String, Object>> feedback = new ArrayList<>(), shares = new ArrayList<>(), ratings = new ArrayList<>();
	public final Map<Integer, LiveRequest> requests = new LinkedHashMap<>();
	public final Map<Integer, LiveCall> calls = new LinkedHashMap<>();
	public final Map<String, Media> media = new HashMap<>();
	public final Map<String, Map<String, Object>> qbSessions = new HashMap<>();
	public final Map<String, String> groups = new LinkedHashMap<>();
	public final Map<String, Map<Integer, Long>> presence = new HashMap<>();
	public final List<City> cities = new ArrayList<>();
	public final List<JsonObject> levels = new ArrayList<>();
	/** Facebook's part: the seed's accounts, the tokens it issued (token -> account id), what each account granted the app. */
	public final Map<String, JsonObject> fbAccounts = new LinkedHashMap<>();
	public final Map<String, String> fbTokens = new HashMap<>();
	public final Map<String, Set<String>> fbGrants = new HashMap<>();
	public final List<Map<String, Object>> fbRequests = new ArrayList<>();
	public final String fbPhoneAccount;
	public final JsonObject config;
	public final String billingKey;
	private final Map<String, Integer> seq = new HashMap<>();
	private long lastTick;
	private final SecureRandom random = new SecureRandom();

	public Store(Path seedFile) throws IOException {
		JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
		config = seed.getAsJsonObject("config");
		billingKey = str(seed, "billing_public_key");
		for (JsonElement e : seed.getAsJsonArray("levels")) levels.add(e.getAsJsonObject());
		levels.sort(Comparator.comparingInt(l -> l.get("min_experience").getAsInt()));
		for (JsonElement e : seed.getAsJsonArray("cities")) {
			JsonObject c = e.getAsJsonObject();
			cities.add(new City(str(c, "place_id"), str(c, "name"), str(c, "country"), str(c, "country_code"),
				c.get("lat").getAsDouble(), c.get("lng").getAsDouble(), str(c, "continent")));
		}
		JsonObject facebook = seed.getAsJsonObject("facebook");
		for (JsonElement e : facebook.getAsJsonArray("accounts")) fbAccounts.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
		fbPhoneAccount = str(facebook, "phone_account");
		for (JsonElement e : seed.getAsJsonArray("groups")) groups.put(str(e.getAsJsonObject(), "group_id"), str(e.getAsJsonObject(), "group_name"));
		long start = now();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = newUser(o);
			u.password = str(o, "password");
			u.experience = o.get("experience").getAsInt();
			u.credits = o.get("credits").getAsInt();
			u.created = start - 86400L * 30;
			u.lastSeen = start - 60L * o.get("minutes_since_seen").getAsInt();
			if (u.experience > 0) xp.add(new XpEvent(u.id, u.experience, u.created, null));
			if ("generate".equals(u.profilePic)) u.profilePic = save("pic/users", "u" + u.id, new Media(avatar(u.id), "image/png"), ".png");
			if (o.has("settings")) for (Map.Entry<String, JsonElement> s : o.getAsJsonObject("settings").entrySet()) u.settings.put(s.getKey(), s.getValue().getAsString());
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = users.get(o.get("id").getAsInt());
			if (o.has("following")) for (JsonElement f : o.getAsJsonArray("following")) u.following.add(f.getAsInt());
		}
		for (JsonElement e : seed.getAsJsonArray("questions")) {
			JsonObject o = e.getAsJsonObject();
			Question q = new Question();
			q.id = next("question");
			q.userId = o.get("user").getAsInt();
			q.type = str(o, "type");
			q.text = str(o, "text");
			q.lang = str(o, "target_language");
			q.credits = o.get("credits").getAsInt();
			q.ts = start - 60L * o.get("minutes_ago").getAsInt();
			if (o.has("question_status")) q.status = str(o, "question_status");
			questions.put(q.id, q);
			if (o.has("answers")) for (JsonElement ae : o.getAsJsonArray("answers")) {
				JsonObject ao = ae.getAsJsonObject();
				Answer a = new Answer();
				a.id = next("answer");
				a.questionId = q.id;
				a.userId = ao.get("user").getAsInt();
				a.text = str(ao, "text");
				a.ts = start - 60L * ao.get("minutes_ago").getAsInt();
				a.read = ao.has("read") && ao.get("read").getAsBoolean();
				if (ao.has("status")) a.status = str(ao, "status");
				answers.put(a.id, a);
				q.answers.add(a.id);
			}
			if (o.has("upvoted_by")) for (JsonElement v : o.getAsJsonArray("upvoted_by")) q.votes.put(v.getAsInt(), 1);
		}
		for (JsonElement e : seed.getAsJsonArray("redeem_codes")) {
			JsonObject o = e.getAsJsonObject();
			Code c = new Code();
			c.code = str(o, "code");
			c.type = str(o, "type");
			c.amount = o.get("amount").getAsInt();
			c.maxUses = o.get("max_uses").getAsInt();
			codes.put(c.code.toUpperCase(), c);
		}
	}

	/** A new account from sign-up or seed fields (name, email, gender, birthday, languages, location). */
	public User newUser(JsonObject o) {
		User u = new User();
		u.id = next("user");
		u.token = token();
		u.email = str(o, "email");
		u.name = str(o, "name");
		u.gender = "m".equals(str(o, "gender")) ? "m" : "f";
		u.birthday = str(o, "birthday") == null ? "2000/01/01" : str(o, "birthday");
		u.nativeLang = str(o, "native_language");
		u.assocCountry = str(o, "assoc_country");
		u.fbId = str(o, "fb_id");
		u.fbToken = str(o, "fb_authtoken");
		u.profilePic = str(o, "profile_pic");
		u.created = u.lastSeen = now();
		u.credits = cfg("starting_credits");
		for (String k : new String[] {"spoken", "interested"}) if (o.has(k) && o.get(k).isJsonArray())
			for (JsonElement l : o.getAsJsonArray(k)) if (!l.getAsString().isEmpty() && !l.getAsString().equals(u.nativeLang)) (k.equals("spoken") ? u.spoken : u.interested).add(l.getAsString());
		setLocation(u, str(o, "city"), str(o, "country"), dbl(str(o, "latitude")), dbl(str(o, "longitude")));
		for (String s : SETTINGS) u.settings.put(s, s.endsWith("_mobile") || s.endsWith("_email") ? "active" : "deactivated");
		String learn = !u.interested.isEmpty() ? u.interested.get(0) : !u.spoken.isEmpty() ? u.spoken.get(0) : u.nativeLang;
		String[] def = {learn, u.nativeLang, "a", "9", "99", "worldwide", "professional", null, learn, u.nativeLang, "a", "9", "99",
			"worldwide", "professional", null, u.nativeLang, "a", "9", "99", "worldwide", null, "professional", "0"};
		for (int i = 0; i < FILTERS.length; i++) u.filter.put(FILTERS[i], def[i]);
		users.put(u.id, u);
		return u;
	}

	/** Sets the current city; a missing country or continent is taken from the nearest seed city. */
	public void setLocation(User u, String city, String country, Double lat, Double lng) {
		City near = lat != null && lng != null ? nearest(lat, lng) : null;
		if (near == null && city != null) for (City c : cities) if (c.name.equalsIgnoreCase(city)) near = c;
		u.city = city != null ? city : near != null ? near.name : null;
		u.country = country != null && !country.isEmpty() ? country : near != null ? near.cc : u.assocCountry;
		u.continent = null;
		for (City c : cities) if (c.cc.equalsIgnoreCase(String.valueOf(u.country))) u.continent = c.continent;
		if (lat != null && lng != null) { u.lat = lat; u.lng = lng; }
	}

	public City nearest(double lat, double lng) {
		City best = null;
		double bd = Double.MAX_VALUE;
		for (City c : cities) {
			double p1 = Math.toRadians(lat), p2 = Math.toRadians(c.lat), dp = p2 - p1, dl = Math.toRadians(c.lng - lng);
			double d = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
			if (d < bd) { bd = d; best = c; }
		}
		return best;
	}

	// ---- ids, time, config

	public int next(String kind) { return seq.merge(kind, 1, Integer::sum); }
	public static long now() { return System.currentTimeMillis() / 1000; }
	/** Unique increasing seconds for feed items, so ?before= paging never skips one. */
	public long tick() { return lastTick = Math.max(now(), lastTick + 1); }
	public static long today() { return LocalDate.now(ZoneOffset.UTC).toEpochDay(); }
	public static boolean isToday(long ts) { return ts / 86400 == today(); }
	public String token() { byte[] b = new byte[16]; random.nextBytes(b); return HexFormat.of().formatHex(b); }
	public int cfg(String k) { return config.has(k) ? config.get(k).getAsInt() : 0; }

	public static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static int toInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; } }
	public static long toLong(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return -1; } }
	public static Double dbl(String s) { try { return Double.valueOf(s.trim()); } catch (Exception e) { return null; } }
	public static boolean blank(String s) { return s == null || s.trim().isEmpty() || s.equals("null"); }

	// ---- levels and experience

	public JsonObject levelOf(User u) {
		JsonObject cur = levels.get(0);
		for (JsonObject l : levels) if (u.experience >= l.get("min_experience").getAsInt()) cur = l;
		return cur;
	}

	public int level(User u) { return levelOf(u).get("level").getAsInt(); }
	public int limit(User u, String k) { return levelOf(u).get(k).getAsInt(); }

	public int pointsToGo(User u) {
		for (JsonObject l : levels) if (l.get("min_experience").getAsInt() > u.experience) return l.get("min_experience").getAsInt() - u.experience;
		return 0;
	}

	/** Changes experience (never below 0) and logs it for the leaderboards. */
	public int addXp(User u, int amount, String lang) {
		int before = u.experience;
		u.experience = Math.max(0, u.experience + amount);
		if (u.experience != before) xp.add(new XpEvent(u.id, u.experience - before, now(), lang));
		return u.experience - before;
	}

	// ---- notifications (in-app list) and push payloads (for the GCM stand-in)

	public void notify(int to, String type, Map<String, Object> content, boolean inApp) {
		if (!users.containsKey(to)) return;
		Map<String, Object> push = new LinkedHashMap<>(content);
		push.put("type", type);
		push.put("norroza_user_id", String.valueOf(to));
		if (inApp) {
			Notification n = new Notification();
			n.id = next("notification");
			n.userId = to;
			n.type = type;
			n.content = BackendServer.GSON.toJson(content);
			n.ts = now();
			notifications.put(n.id, n);
			push.put("notification_id", n.id);
		}
		List<Map<String, Object>> q = pushes.computeIfAbsent(to, k -> new ArrayList<>());
		q.add(push);
		// A new in-app notification is also told as update_notifications, so the Notifications tab reloads.
		if (inApp) q.add(m("type", "update_notifications", "norroza_user_id", String.valueOf(to)));
		while (q.size() > 200) q.remove(0);
	}

	/** XP that the giver's question gave u (the asker's, for an answer posted or found helpful). */
	public void xpNotice(User u, String type, int amount, int reward, User giver, Question q) {
		notify(u.id, type, about(giver, q, "xp_amount", amount, "xp_reward", reward, "user_xp", u.experience, "user_level", level(u),
			"points_to_go", pointsToGo(u)), true);
	}

	/** Credits that the giver's question gave u; credits no user gave are added without a new_credits push. */
	public void credit(User u, int credits, User giver, Question q) {
		u.credits += credits;
		notify(u.id, "new_credits", about(giver, q, "credits", credits, "user_credits", u.credits), true);
	}

	/** What a push tells of a user's act on a question: the user (actor), the question, and the further keys and values. */
	public Map<String, Object> about(User user, Question q, Object... kv) {
		Map<String, Object> content = actor(user);
		content.putAll(m("question_id", q.id, "question_type", q.type, "question_text", q.text));
		content.putAll(m(kv));
		return content;
	}

	public int unreadAnswers(User u) {
		int n = 0;
		for (Answer a : answers.values()) if (!a.read && questions.get(a.questionId).userId == u.id) n++;
		return n;
	}

	public int unreadMessages(User u) {
		int n = 0;
		for (Message msg : messages) if (msg.group == null && msg.to == u.id && msg.status.equals("unread") && !blocked(u, users.get(msg.from))) n++;
		return n;
	}

	// ---- people

	public boolean on(User u, String setting) { return "active".equals(u.settings.get(setting)); }
	public boolean blocked(User a, User b) { return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id)); }

	/** Native, spoken and interested languages, native first. */
	public List<String> languages(User u) {
		LinkedHashSet<String> s = new LinkedHashSet<>();
		if (u.nativeLang != null) s.add(u.nativeLang);
		s.addAll(u.spoken);
		s.addAll(u.interested);
		return new ArrayList<>(s);
	}

	public boolean speaks(User u, String lang) { return lang != null && (lang.equals(u.nativeLang) || u.spoken.contains(lang)); }

	public static List<Map<String, Object>> langList(Collection<String> l) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (String s : l) out.add(m("language", s));
		return out;
	}

	public static int age(User u) {
		try {
			String[] d = u.birthday.split("[/-]");
			return Period.between(LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])), LocalDate.now()).getYears();
		} catch (Exception e) {
			return -1;
		}
	}

	/** The user fields of list rows: user_id, user_name, user_fb_id, user_country, user_xp, user_level, user_profile_pic. */
	public Map<String, Object> brief(User u) {
		return m("user_id", u.id, "user_name", u.name, "user_fb_id", u.fbId, "user_country", u.assocCountry, "user_xp", u.experience,
			"user_level", level(u), "user_profile_pic", u.profilePic);
	}

	public Map<String, Object> actor(User u) {
		return m("user_id", u.id, "user_name", u.name, "user_fb_id", u.fbId, "user_profile_pic", u.profilePic);
	}

	// ---- media

	/** Stores an upload under /{dir}/{prefix}_{n}{ext} and returns the bare file name. */
	public String save(String dir, String prefix, Media file, String ext) {
		String name = prefix + "_" + next("media") + ext;
		media.put("/" + dir + "/" + name, file);
		return name;
	}

	/** A small generated PNG avatar (colour from the user id) for seed users marked "generate". */
	static byte[] avatar(int id) throws IOException {
		int w = 64, rgb = colour(id);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < w; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean inner = Math.hypot(x - 31.5, y - 24) < 12 || (y > 40 && Math.abs(x - 31.5) < 22 - (64 - y) / 3.0);
				int c = inner ? 0xF5F5F5 : rgb;
				raw.write(c >> 16); raw.write(c >> 8 & 255); raw.write(c & 255);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static int colour(int id) { return new int[] {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC}[id % 6]; }

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
