// Backend stand-in: 1:1 messages, language group chat, in-app notifications and the push payload queue (GCM's side of it).
package backend;

import static backend.BackendServer.*;
import static backend.Store.blank;

import backend.Store.*;
import java.util.*;

final class MessageHandler {
	static final long ONLINE_SECONDS = 600;

	static void register() {
		route("GET", "/api/messagethread", BASIC, MessageHandler::threads);
		route("POST", "/api/message", BASIC, MessageHandler::send);
		route("GET", "/api/message/{}", BASIC, c -> {
			User p = PeopleHandler.user(c.pi(0));
			List<Object> list = new ArrayList<>();
			for (Message msg : page(c, msg -> msg.group == null && pair(msg, c.me.id, p.id)))
				list.add(m("id", msg.id, "sender_id", msg.from, "receiver_id", msg.to, "msg_txt", msg.text, "msg_timestamp_sent", msg.ts,
					"msg_status", msg.status, "audio_url", url(c, msg)));
			markRead(c.me, p);
			return m("Partner", m("user_id", p.id, "group_id", null, "user_name", p.name, "user_fb_id", p.fbId, "user_profile_pic", p.profilePic),
				"Messages", list);
		});
		route("PUT", "/api/message/{}", BASIC, c -> {
			User p = PeopleHandler.user(c.pi(0));
			c.jOneOf("msg_status", "read");
			return m("partner_id", p.id, "msg_status", "read", "updated", markRead(c.me, p));
		});
		route("GET", "/api/group", BASIC, c -> {
			List<Object> out = new ArrayList<>();
			for (Map.Entry<String, String> g : store.groups.entrySet()) {
				int members = 0;
				for (User u : store.users.values()) if (store.languages(u).contains(g.getKey())) members++;
				Message last = null;
				for (Message msg : store.messages) if (g.getKey().equals(msg.group)) last = msg;
				out.add(m("group_id", g.getKey(), "group_name", g.getValue(), "members", members, "online_users", online(c.me, g.getKey()).size(),
					"last_message", last == null ? null : last.text, "last_timestamp", last == null ? null : last.ts));
			}
			return out;
		});
		route("POST", "/api/groupmessage", BASIC, MessageHandler::sendGroup);
		route("GET", "/api/groupmessage/{}", BASIC, c -> {
			String g = group(c.p[0]);
			Map<Integer, Long> seen = store.presence.computeIfAbsent(g, k -> new HashMap<>());
			long lastFetch = seen.getOrDefault(c.me.id, 0L);
			seen.put(c.me.id, Store.now());
			List<Object> out = new ArrayList<>();
			for (Message msg : page(c, msg -> g.equals(msg.group) && !store.blocked(c.me, store.users.get(msg.from)))) {
				User u = store.users.get(msg.from);
				out.add(m("id", msg.id, "group_id", g, "sender_id", u.id, "user_name", u.name, "receiver_id", null, "msg_txt", msg.text,
					"msg_timestamp_sent", msg.ts, "msg_status", msg.from == c.me.id || msg.ts < lastFetch ? "read" : "unread",
					"user_country", u.assocCountry, "user_fb_id", u.fbId, "user_profile_pic", u.profilePic, "audio_url", url(c, msg)));
			}
			return out;
		});
		route("GET", "/api/grouponline/{}", BASIC, c -> {
			List<Object> out = new ArrayList<>();
			for (User u : online(c.me, group(c.p[0])))
				out.add(m("user_id", u.id, "user_name", u.name, "user_country", u.assocCountry, "user_fb_id", u.fbId, "user_profile_pic", u.profilePic));
			return out;
		});
		route("GET", "/api/notification", BASIC, c -> {
			List<Notification> l = new ArrayList<>();
			for (Notification n : store.notifications.values()) if (n.userId == c.me.id && !n.status.equals("archived")) l.add(n);
			l.sort((a, b) -> a.ts != b.ts ? Long.compare(b.ts, a.ts) : b.id - a.id);
			List<Object> out = new ArrayList<>();
			for (Notification n : l.subList(0, Math.min(200, l.size())))
				out.add(m("id", n.id, "notification_type", n.type, "notification_status", n.status, "notification_content", n.content,
					"notification_timestamp", n.ts));
			return out;
		});
		route("PUT", "/api/notification/{}", BASIC, c -> {
			Notification n = store.notifications.get(c.pi(0));
			String st = c.jOneOf("notification_status", "read", "unread", "archived");
			if (n == null || n.userId != c.me.id) throw halt(400);
			n.status = st;
			return m("notification_id", n.id, "notification_status", st);
		});
		// Here the device polls for its queued pushes, and the queue is removed as it is read.
		// Real GCM delivers messages to the device itself and has no endpoint to poll.
		route("GET", "/gcm/{}", NONE, c -> {
			String[] registration = store.gcm.get(c.p[0]);
			List<Map<String, Object>> q = registration == null || !registration[1].equals("active") ? null : store.pushes.remove(Store.toInt(registration[0]));
			return q == null ? List.of() : q;
		});
	}

	/** Marks the partner's messages to me read and tells the partner (push message_read). */
	static int markRead(User me, User p) {
		int updated = 0, last = 0;
		for (Message msg : store.messages) if (msg.group == null && msg.from == p.id && msg.to == me.id && msg.status.equals("unread")) {
			msg.status = "read";
			updated++;
			last = msg.id;
		}
		if (updated > 0) store.notify(p.id, "message_read", m("sender", p.id, "receiver", me.id, "msg_id", last), false);
		return updated;
	}

	static boolean pair(Message msg, int a, int b) { return (msg.from == a && msg.to == b) || (msg.from == b && msg.to == a); }

	static String url(Call c, Message msg) { return msg.audio == null ? null : c.base() + "/audio/messages/" + msg.audio; }

	static String group(String id) {
		if (!store.groups.containsKey(id)) throw halt(400);
		return id;
	}

	/** The 30 newest matching messages older than ?before=, oldest first. */
	static List<Message> page(Call c, java.util.function.Predicate<Message> which) {
		long before = c.q("before") == null ? Long.MAX_VALUE : Math.max(0, Store.toInt(c.q("before")));
		List<Message> l = new ArrayList<>();
		for (Message msg : store.messages) if (msg.ts < before && which.test(msg)) l.add(msg);
		return l.subList(Math.max(0, l.size() - 30), l.size());
	}

	static List<User> online(User me, String g) {
		List<User> out = new ArrayList<>();
		for (Map.Entry<Integer, Long> e : store.presence.getOrDefault(g, Map.of()).entrySet()) {
			User u = store.users.get(e.getKey());
			if (Store.now() - e.getValue() <= ONLINE_SECONDS && !store.blocked(me, u)) out.add(u);
		}
		return out;
	}

	static Object threads(Call c) {
		Map<Integer, Message> last = new LinkedHashMap<>();
		Map<Integer, Integer> unread = new HashMap<>();
		for (Message msg : store.messages) {
			if (msg.group != null || (msg.from != c.me.id && msg.to != c.me.id)) continue;
			int p = msg.from == c.me.id ? msg.to : msg.from;
			last.put(p, msg);
			if (msg.to == c.me.id && msg.status.equals("unread")) unread.merge(p, 1, Integer::sum);
		}
		List<Integer> partners = new ArrayList<>(last.keySet());
		partners.sort((a, b) -> Long.compare(last.get(b).ts, last.get(a).ts) != 0 ? Long.compare(last.get(b).ts, last.get(a).ts) : last.get(b).id - last.get(a).id);
		List<Object> out = new ArrayList<>();
		for (int p : partners) {
			User u = store.users.get(p);
			if (store.blocked(c.me, u)) continue;
			out.add(m("user_id", u.id, "user_name", u.name, "user_fb_id", u.fbId, "user_profile_pic", u.profilePic,
				"unread_messages", unread.getOrDefault(p, 0), "last_message", last.get(p).text, "last_timestamp", last.get(p).ts));
		}
		return out;
	}

	static Message create(Call c, int to, String group) {
		String text = c.f("msg_txt");
		Store.Media audio = c.file("audio");
		if (blank(text) && audio == null) throw halt(400);
		Message msg = new Message();
		msg.id = store.next("message");
		msg.from = c.me.id;
		msg.to = to;
		msg.group = group;
		msg.text = text;
		msg.ts = Store.now();
		if (audio != null) msg.audio = store.save("audio/messages", "m" + msg.id, audio, ".3gp");
		store.messages.add(msg);
		return msg;
	}

	static Object send(Call c) {
		User to = PeopleHandler.user(Store.toInt(c.need("receiver_id")));
		if (to.id == c.me.id || store.blocked(c.me, to)) throw halt(400);
		boolean known = false;
		Set<Integer> newToday = new HashSet<>(), seen = new HashSet<>();
		for (Message msg : store.messages) {
			if (msg.group != null) continue;
			if (pair(msg, c.me.id, to.id)) known = true;
			int p = msg.from == c.me.id ? msg.to : msg.from;
			if ((msg.from == c.me.id || msg.to == c.me.id) && seen.add(p) && msg.from == c.me.id && Store.isToday(msg.ts)) newToday.add(p);
		}
		if (!known && newToday.size() >= store.limit(c.me, "max_contacts_day")) throw halt(403);
		Message msg = create(c, to.id, null);
		store.notify(to.id, "message", m("sender", c.me.id, "receiver", to.id, "sender_name", c.me.name, "msg_txt", msg.text,
			"msg_timestamp", msg.ts, "msg_id", msg.id, "audio", url(c, msg)), false);
		store.notify(to.id, "update_menu", m("unread_messages", store.unreadMessages(to), "unread_answers", store.unreadAnswers(to)), false);
		return m("msg_id", msg.id, "timestamp", msg.ts);
	}

	static Object sendGroup(Call c) {
		String g = group(c.need("group_id"));
		int today = 0;
		for (Message msg : store.messages) if (g.equals(msg.group) && msg.from == c.me.id && Store.isToday(msg.ts)) today++;
		if (today >= store.limit(c.me, "max_group_messages_day")) throw halt(403);
		Message msg = create(c, 0, g);
		store.presence.computeIfAbsent(g, k -> new HashMap<>()).put(c.me.id, Store.now());
		for (User u : online(c.me, g)) if (u.id != c.me.id)
			store.notify(u.id, "groupmessage", m("group_id", g, "sender", c.me.id, "sender_name", c.me.name, "msg_txt", msg.text,
				"msg_timestamp", msg.ts, "msg_id", msg.id, "audio", url(c, msg)), false);
		return m("msg_id", msg.id, "timestamp", msg.ts);
	}
}
