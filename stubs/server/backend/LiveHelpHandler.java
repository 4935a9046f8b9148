// Backend stand-in: live help requests, the helpers' lobby, calls with free or deducted minutes, and ratings.
package backend;

import static backend.BackendServer.*;
import static backend.Store.blank;

import backend.Store.*;
import java.util.*;

final class LiveHelpHandler {
	static void register() {
		route("GET", "/api/livehelplanguagepairs", BASIC, c -> {
			Set<List<String>> pairs = new LinkedHashSet<>();
			for (User h : store.users.values()) {
				if (h.id == c.me.id || !store.on(h, "livehelp_available") || store.blocked(c.me, h) || blank(h.nativeLang) || h.nativeLang.equals(c.me.nativeLang)) continue;
				for (String medium : store.languages(c.me)) if (store.speaks(c.me, medium) && store.speaks(h, medium)) pairs.add(List.of(h.nativeLang, medium));
			}
			List<Object> out = new ArrayList<>();
			for (List<String> p : pairs) out.add(m("target_language", p.get(0), "medium_language", p.get(1)));
			return out;
		});
		route("POST", "/api/livehelprequest", BASIC, LiveHelpHandler::request);
		route("GET", "/api/livehelprequest", BASIC, c -> {
			sweep();
			List<Object> out = new ArrayList<>();
			for (LiveRequest r : store.requests.values()) if (r.status.equals("request_open") && r.userId != c.me.id && !store.blocked(c.me, store.users.get(r.userId))
				&& store.speaks(c.me, r.target) && store.speaks(c.me, r.medium)) out.add(view(r, c.me));
			return out;
		});
		route("GET", "/api/livehelprequest/{}", BASIC, c -> {
			sweep();
			LiveRequest r = req(c.pi(0));
			return view(r, c.me);
		});
		route("PUT", "/api/livehelprequest/{}", BASIC, c -> {
			sweep();
			LiveRequest r = req(c.pi(0));
			String st = c.jOneOf("status", "request_open", "request_closed");
			if (r.userId != c.me.id) throw halt(400);
			if (st.equals("request_open")) {
				if (r.status.equals("request_accepted")) throw halt(400);
				if (c.me.credits < store.cfg("live_help_price_minute")) throw halt(402);
				open(r, c.me);
			} else if (r.status.equals("request_open") || r.status.equals("request_accepted")) {
				r.status = "request_closed";
				r.finished = Store.now();
				c.me.settings.put("livehelp_requested", "deactivated");
				for (User h : store.users.values()) if (canHelp(h, r, true)) store.notify(h.id, "livehelp_cancelled", m("request_id", r.id), false);
			}
			return view(r, c.me);
		});
		route("POST", "/api/livehelpcall", BASIC, c -> {
			sweep();
			LiveRequest r = req(Store.toInt(c.need("request_id")));
			if (!r.status.equals("request_open")) throw halt(409);
			if (!canHelp(c.me, r, false)) throw halt(403);
			LiveCall k = new LiveCall();
			k.id = store.next("call");
			k.requestId = r.id;
			k.requesterId = r.userId;
			k.helperId = c.me.id;
			k.accepted = Store.now();
			store.calls.put(k.id, k);
			r.status = "request_accepted";
			r.callId = k.id;
			r.helperId = c.me.id;
			Map<String, Object> o = view(r, c.me);
			o.putAll(summary(k));
			return o;
		});
		route("PUT", "/api/livehelpcall/{}", BASIC, LiveHelpHandler::callState);
		route("GET", "/api/livehelprating/{}", BASIC, c -> {
			for (Map<String, Object> g : store.ratings) if (g.get("r_id").equals(c.pi(0))) {
				LiveCall k = store.calls.get((Integer) g.get("call_id"));
				if (c.me.id != k.requesterId && c.me.id != k.helperId) throw halt(403);
				Map<String, Object> o = new LinkedHashMap<>(g);
				o.putAll(store.actor(store.users.get(k.requesterId)));
				return o;
			}
			throw halt(400);
		});
		route("POST", "/api/livehelprating", BASIC, c -> {
			LiveCall k = store.calls.get(Store.toInt(c.need("call_id")));
			Double rating = Store.dbl(c.need("rating"));
			int stars = rating == null ? -1 : rating.intValue();
			if (k == null || stars < 1 || stars > 5 || !k.status.equals("finished")) throw halt(400);
			if (k.requesterId != c.me.id) throw halt(403);
			if (k.ratingId != 0) throw halt(409);
			User helper = store.users.get(k.helperId);
			k.ratingId = store.next("rating");
			int xp = store.addXp(helper, stars * store.cfg("livehelp_rating_xp_per_star"), store.requests.get(k.requestId).target);
			store.ratings.add(m("r_id", k.ratingId, "call_id", k.id, "stars", stars, "comment", c.f("comment"), "call_again", c.f("call_again"), "user_id", c.me.id));
			Map<String, Object> n = store.actor(c.me);
			n.putAll(m("r_id", k.ratingId, "call_id", k.id, "stars", stars, "xp", xp, "user_xp", helper.experience,
				"user_level", store.level(helper), "points_to_go", store.pointsToGo(helper)));
			store.notify(helper.id, "livehelp_rating", n, true);
			return m("r_id", k.ratingId, "call_id", k.id, "stars", stars, "xp", xp);
		});
	}

	static LiveRequest req(int id) {
		LiveRequest r = store.requests.get(id);
		if (r == null) throw halt(400);
		return r;
	}

	/** Open requests older than the countdown expire. */
	static void sweep() {
		long limit = Store.now() - 60L * store.cfg("live_help_countdown_minutes");
		for (LiveRequest r : store.requests.values()) if (r.status.equals("request_open") && r.received < limit) {
			r.status = "request_expired";
			r.finished = Store.now();
		}
	}

	/** A helper must be available, a native speaker of the target and speak the medium language. */
	static boolean canHelp(User h, LiveRequest r, boolean anyStatus) {
		User asker = store.users.get(r.userId);
		return h.id != r.userId && store.on(h, "livehelp_available") && r.target.equals(h.nativeLang) && store.speaks(h, r.medium)
			&& !store.blocked(h, asker) && (anyStatus || r.status.equals("request_open"));
	}

	static Map<String, Object> view(LiveRequest r, User viewer) {
		User u = store.users.get(r.userId), h = store.users.get(r.helperId);
		return m("id", r.id, "user_id", u.id, "target_language", r.target, "medium_language", r.medium, "type", r.type, "status", r.status,
			"timestamp_received", r.received, "timestamp_delivered", r.delivered == 0 ? null : r.delivered,
			"timestamp_finished", r.finished == 0 ? null : r.finished, "timestamp_server", Store.now(),
			"allowed_to_assist", String.valueOf(canHelp(viewer, r, false)), "user_name", u.name, "user_fb_id", u.fbId,
			"user_country", u.assocCountry, "profile_pic", u.profilePic, "text", r.text, "picture", r.pic,
			"call_id", r.callId == 0 ? null : r.callId, "helper_id", r.helperId == 0 ? null : r.helperId,
			"call_status", r.callId == 0 ? null : store.calls.get(r.callId).status, "helper_name", h == null ? null : h.name,
			"helper_fb_id", h == null ? null : h.fbId, "helper_country", h == null ? null : h.assocCountry,
			"helper_profile_pic", h == null ? null : h.profilePic);
	}

	static void open(LiveRequest r, User me) {
		for (LiveRequest o : store.requests.values()) if (o != r && o.userId == me.id && o.status.equals("request_open")) o.status = "request_closed";
		r.status = "request_open";
		r.received = r.delivered = Store.now();
		r.finished = 0;
		r.callId = r.helperId = 0;
		me.settings.put("livehelp_requested", "active");
		for (User h : store.users.values()) if (canHelp(h, r, false) && !store.on(h, "disable_livehelp_notifs")) {
			Map<String, Object> n = store.actor(me);
			n.putAll(m("request_id", r.id, "target_language", r.target, "medium_language", r.medium, "user_country", me.assocCountry));
			store.notify(h.id, "new_livehelp", n, true);
		}
	}

	static Object request(Call c) {
		String target = c.need("target_language"), medium = c.need("medium_language");
		String type = c.f("type") == null ? "assistance" : c.f("type"), text = c.f("text");
		if (!List.of("assistance", "practice", "other").contains(type) || (text != null && text.length() > 100)) throw halt(400);
		if (c.me.credits < store.cfg("live_help_price_minute")) throw halt(402);
		LiveRequest r = new LiveRequest();
		r.id = store.next("livehelp");
		r.userId = c.me.id;
		r.target = target;
		r.medium = medium;
		r.type = type;
		r.text = text;
		Store.Media pic = c.file("pic");
		if (pic != null) r.pic = store.save("pic/livehelp", "l" + r.id, pic, ".jpg");
		store.requests.put(r.id, r);
		open(r, c.me);
		return view(r, c.me);
	}

	static Map<String, Object> summary(LiveCall k) {
		return m("call_id", k.id, "request_id", k.requestId, "status", k.status, "requester_id", k.requesterId, "helper_id", k.helperId,
			"call_duration_seconds", k.seconds, "call_duration_minutes", k.minutes, "credits_spent", k.spent, "credits_earned", k.earned,
			"charge", k.charge);
	}

	/** in_call starts the clock; finished charges the requester per started minute unless within the free seconds. */
	static Object callState(Call c) {
		LiveCall k = store.calls.get(c.pi(0));
		if (k == null) throw halt(400);
		String st = c.jOneOf("status", "in_call", "finished");
		if (c.me.id != k.requesterId && c.me.id != k.helperId) throw halt(403);
		if (k.status.equals("finished")) return summary(k);
		LiveRequest r = store.requests.get(k.requestId);
		if (st.equals("in_call")) {
			if (k.started == 0) k.started = Store.now();
			k.status = "in_call";
			return summary(k);
		}
		k.ended = Store.now();
		k.status = "finished";
		k.seconds = k.started == 0 ? 0 : (int) (k.ended - k.started);
		k.minutes = (k.seconds + 59) / 60;
		User asker = store.users.get(k.requesterId), helper = store.users.get(k.helperId);
		int free = store.cfg("live_help_free_seconds"), billed = (k.seconds - free + 59) / 60;
		if (k.seconds <= free) k.charge = "free";
		else {
			k.charge = "deducted";
			k.spent = Math.min(asker.credits, billed * store.cfg("live_help_price_minute"));
			k.earned = billed * store.cfg("live_help_earning_minute");
			asker.credits -= k.spent;
			helper.credits += k.earned;
			store.notify(asker.id, "livehelp_credits_spent", m("call_id", k.id, "request_id", r.id, "credits_spent", k.spent,
				"call_target_language", r.target, "call_duration_minutes", k.minutes, "user_credits", asker.credits), true);
			store.notify(helper.id, "livehelp_credits_earned", m("call_id", k.id, "request_id", r.id, "credits_earned", k.earned,
				"call_target_language", r.target, "call_duration_minutes", k.minutes, "user_credits", helper.credits), true);
		}
		if (k.started == 0) {
			// Refused or never answered: the request goes back to the lobby.
			r.status = "request_open";
			r.callId = r.helperId = 0;
			return summary(k);
		}
		r.status = "request_finished";
		r.finished = k.ended;
		asker.settings.put("livehelp_requested", "deactivated");
		return summary(k);
	}
}
