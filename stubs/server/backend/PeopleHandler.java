// Backend stand-in: people browsing, other users' profiles, follow and block lists, friend activity and leaderboards.
package backend;

import static backend.BackendServer.*;
import static backend.Store.blank;

import backend.Store.*;
import java.util.*;

final class PeopleHandler {
	static void register() {
		route("GET", "/api/people", BASIC, PeopleHandler::people);
		route("GET", "/api/profile/{}", BASIC, c -> profile(c.me, user(c.pi(0))));
		route("GET", "/api/followers", BASIC, c -> {
			List<User> l = new ArrayList<>();
			for (User u : store.users.values()) if (u.following.contains(c.me.id)) l.add(u);
			return briefs(l);
		});
		route("GET", "/api/following", BASIC, c -> briefs(ids(c.me.following)));
		route("GET", "/api/blockedusers", BASIC, c -> briefs(ids(c.me.blocked)));
		route("PUT", "/api/follow/{}", BASIC, c -> {
			User t = other(c);
			String st = c.jOneOf("following_status", "following", "not_following");
			if (st.equals("following") && c.me.following.add(t.id) && !store.blocked(c.me, t))
				store.notify(t.id, "new_follower", store.actor(c.me), true);
			if (st.equals("not_following")) c.me.following.remove(t.id);
			return m("user_id", c.me.id, "target_user_id", t.id, "following_status", st);
		});
		route("PUT", "/api/block/{}", BASIC, c -> {
			User t = other(c);
			String st = c.jOneOf("block_status", "blocked", "not_blocked");
			if (st.equals("blocked")) c.me.blocked.add(t.id); else c.me.blocked.remove(t.id);
			return m("user_id", c.me.id, "target_user_id", t.id, "block_status", st);
		});
		route("GET", "/api/friendactivity", BASIC, PeopleHandler::activity);
		route("GET", "/api/leaderboard", BASIC, PeopleHandler::leaderboard);
	}

	static User user(int id) {
		User u = store.users.get(id);
		if (u == null) throw halt(400);
		return u;
	}

	static User other(Call c) {
		User t = user(c.pi(0));
		if (t.id == c.me.id) throw halt(400);
		return t;
	}

	static List<User> ids(Collection<Integer> ids) {
		List<User> l = new ArrayList<>();
		for (int id : ids) if (store.users.containsKey(id)) l.add(store.users.get(id));
		return l;
	}

	static List<Object> briefs(List<User> l) {
		List<Object> out = new ArrayList<>();
		for (User u : l) out.add(store.brief(u));
		return out;
	}

	static Object people(Call c) {
		Map<String, String> f = c.me.filter;
		String lang = f.get("browse_target_language"), gender = f.get("browse_target_gender"), country = f.get("browse_target_country");
		int from = Math.max(0, Store.toInt(String.valueOf(f.get("browse_target_age_from")))), to = Store.toInt(String.valueOf(f.get("browse_target_age_to")));
		boolean byCountry = "specific_country".equals(f.get("browse_target_location")) && !blank(country);
		List<User> l = new ArrayList<>();
		for (User u : store.users.values()) {
			if (u.id == c.me.id || store.blocked(c.me, u) || !u.status.equals("active")) continue;
			if (!blank(lang) && !store.speaks(u, lang)) continue;
			if (!blank(gender) && !gender.equals("a") && !gender.equals(u.gender)) continue;
			int age = Store.age(u);
			if (age >= 0 && (age < from || (to > 0 && age > to))) continue;
			if (byCountry && !country.equalsIgnoreCase(u.country) && !country.equalsIgnoreCase(u.assocCountry)) continue;
			l.add(u);
		}
		l.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
		List<Object> out = new ArrayList<>();
		for (User u : l.subList(0, Math.min(50, l.size()))) out.add(m("id", u.id, "user_name", u.name, "user_fb_id", u.fbId, "user_profile_pic", u.profilePic));
		return out;
	}

	static Object profile(User me, User u) {
		int questions = 0, answers = 0, followers = 0;
		for (Question q : store.questions.values()) if (q.userId == u.id) questions++;
		for (Answer a : store.answers.values()) if (a.userId == u.id) answers++;
		for (User x : store.users.values()) if (x.following.contains(u.id)) followers++;
		boolean hideAge = store.on(u, "hide_my_age");
		Map<String, Object> user = m("user_id", u.id, "name", u.name, "profile_pic", u.profilePic, "fb_id", u.fbId,
			"native_language", u.nativeLang, "assoc_country", u.assocCountry, "gender", u.gender, "birthday", hideAge ? null : u.birthday,
			"age", hideAge ? null : Store.age(u), "city", u.city, "country", u.country, "experience", u.experience, "level", store.level(u),
			"points_to_go", store.pointsToGo(u), "is_tutor", u.isTutor, "status", u.status, "questions", questions, "answers", answers,
			"followers", followers, "following", u.following.size(),
			"following_status", me.following.contains(u.id) ? "following" : "not_following",
			"follower_status", u.following.contains(me.id) ? "following" : "not_following",
			"block_status", me.blocked.contains(u.id) ? "blocked" : "not_blocked",
			"livehelp_available", u.settings.get("livehelp_available"), "last_seen", u.lastSeen);
		return m("User", user, "Spoken", Store.langList(u.spoken), "Interested", Store.langList(u.interested));
	}

	static Object activity(Call c) {
		long before = c.q("before") == null ? Long.MAX_VALUE : Math.max(0, Store.toInt(c.q("before")));
		List<Map<String, Object>> items = new ArrayList<>();
		for (User f : ids(c.me.following)) {
			if (store.blocked(c.me, f)) continue;
			for (Question q : store.questions.values()) if (q.userId == f.id && !q.flagged && q.ts < before) items.add(row(q, null));
			for (Answer a : store.answers.values()) {
				Question q = store.questions.get(a.questionId);
				if (a.userId == f.id && !q.flagged && !a.status.equals("flagged") && a.ts < before) items.add(row(q, a));
			}
		}
		items.sort((a, b) -> Long.compare((Long) b.get("stream_timestamp"), (Long) a.get("stream_timestamp")));
		return items.subList(0, Math.min(items.size(), store.cfg("page_size")));
	}

	static Map<String, Object> row(Question q, Answer a) {
		User asker = store.users.get(q.userId);
		Map<String, Object> o = m("stream_timestamp", a == null ? q.ts : a.ts, "stream_type", a == null ? "question" : "answer",
			"question_id", q.id, "type", q.type, "question_credits", q.credits, "question_text", q.text, "question_timestamp", q.ts,
			"question_picture", q.picture, "question_audio_clip", q.audio, "question_answers", q.answers.size(), "user_id", asker.id,
			"user_name", asker.name, "user_fb_id", asker.fbId, "user_country", asker.assocCountry, "user_xp", asker.experience,
			"user_level", store.level(asker), "profile_pic", asker.profilePic);
		String[] keys = {"answer_id", "answer_question_id", "answer_text", "answer_timestamp", "answer_status", "answer_pic", "answer_audio",
			"answer_user_id", "answer_user_name", "answer_user_fb_id", "answer_user_country", "answer_user_xp", "answer_user_level", "answer_profile_pic"};
		User au = a == null ? null : store.users.get(a.userId);
		Object[] vals = a == null ? new Object[keys.length] : new Object[] {a.id, q.id, a.text, a.ts, a.status, a.pic, a.audio, au.id, au.name,
			au.fbId, au.assocCountry, au.experience, store.level(au), au.profilePic};
		for (int i = 0; i < keys.length; i++) o.put(keys[i], vals[i]);
		return o;
	}

	static Object leaderboard(Call c) {
		String lang = c.q("language"), tf = c.q("timeframe") == null ? "" : c.q("timeframe").toLowerCase();
		long days = tf.matches(".*(day|today|24).*") ? 1 : tf.contains("week") || tf.equals("7") ? 7 : tf.contains("month") || tf.equals("30") ? 30
			: tf.contains("year") || tf.equals("365") ? 365 : 0;
		long since = days == 0 ? Long.MIN_VALUE : Store.now() - days * 86400;
		Map<Integer, Integer> points = new HashMap<>();
		for (XpEvent e : store.xp) if (e.ts() >= since && (blank(lang) || lang.equals(e.lang()))) points.merge(e.user(), e.amount(), Integer::sum);
		List<User> l = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : points.entrySet()) {
			User u = store.users.get(e.getKey());
			if (e.getValue() > 0 && !store.blocked(c.me, u)) l.add(u);
		}
		l.sort((a, b) -> points.get(b.id) - points.get(a.id) != 0 ? points.get(b.id) - points.get(a.id) : a.id - b.id);
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < Math.min(50, l.size()); i++) {
			Map<String, Object> o = m("position", i + 1, "points", points.get(l.get(i).id));
			o.putAll(store.brief(l.get(i)));
			out.add(o);
		}
		return out;
	}
}
