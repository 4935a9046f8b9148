// Backend stand-in: QuickBlox's call signalling (QuickBlox is a host that is not rebuilt), for the QuickBlox stand-in: a call,
// its acceptance and its hang-up pass from one participant's device to the others' as signals. QuickBlox users are Norroza ids.
package backend;

import static backend.BackendServer.*;

import java.util.*;

final class QuickbloxHandler {
	static void register() {
		route("POST", "/quickblox/session", NONE, c -> {
			String id = c.need("session_id");
			if (store.qbSessions.containsKey(id)) throw halt(409);
			List<Integer> opponents = new ArrayList<>();
			for (String o : c.need("opponents").split(",")) opponents.add(PeopleHandler.user(Store.toInt(o)).id);
			int caller = PeopleHandler.user(Store.toInt(c.need("caller_id"))).id;
			Map<String, Object> s = m("session_id", id, "caller_id", caller, "opponents", opponents, "conference_type",
				Store.toInt(c.need("conference_type")), "user_info", c.f("user_info"), "state", "calling");
			store.qbSessions.put(id, s);
			for (int o : opponents) signal(o, "call", s, caller);
			return m("session_id", id, "state", s.get("state"));
		});
		route("PUT", "/quickblox/session/{}", NONE, c -> {
			Map<String, Object> s = store.qbSessions.get(c.p[0]);
			int user = Store.toInt(c.j("user_id"));
			String state = c.jOneOf("state", "accepted", "hung_up");
			if (s == null || !participants(s).contains(user)) throw halt(400);
			if (state.equals("accepted") && s.get("state").equals("calling")) {
				s.put("state", "active");
				for (int p : participants(s)) signal(p, "connected", s, user);
			} else if (state.equals("hung_up") && !s.get("state").equals("closed")) {
				boolean ringing = s.get("state").equals("calling");
				s.put("state", "closed");
				// A call still ringing is withdrawn where it has not been fetched yet; the others are told of the hang-up.
				for (int p : participants(s)) if (p != user && !(ringing && store.signals.getOrDefault(p, new ArrayList<>())
					.removeIf(g -> g.get("session_id").equals(s.get("session_id")) && g.get("signal").equals("call")))) signal(p, "hang_up", s, user);
			}
			return m("session_id", s.get("session_id"), "state", s.get("state"));
		});
		route("GET", "/quickblox/signals/{}", NONE, c -> {
			// Signals wait in a per-user queue until this poll hands them all out once and removes
			// them, whereas QuickBlox itself delivers call signalling to connected devices over
			// its chat (XMPP) connection rather than through a fetch.
			List<Map<String, Object>> q = store.signals.remove(c.pi(0));
			return q == null ? List.of() : q;
		});
	}

	@SuppressWarnings("unchecked")
	static List<Integer> participants(Map<String, Object> s) {
		List<Integer> l = new ArrayList<>((List<Integer>) s.get("opponents"));
		l.add((Integer) s.get("caller_id"));
		return l;
	}

	static void signal(int to, String kind, Map<String, Object> s, int from) {
		Map<String, Object> g = m("signal", kind, "user_id", from);
		for (String k : List.of("session_id", "caller_id", "opponents", "conference_type", "user_info")) g.put(k, s.get(k));
		store.signals.computeIfAbsent(to, k -> new ArrayList<>()).add(g);
	}
}
