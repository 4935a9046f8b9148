// Backend stand-in: questions feed, asking, answering, votes, spam flags, bookmarks, comments and credit distribution.
package backend;

import static backend.BackendServer.*;
import static backend.Store.blank;

import backend.Store.*;
import java.util.*;

final class QuestionHandler {
	static void register() {
		route("GET", "/api/question", BASIC, QuestionHandler::feed);
		route("POST", "/api/question", BASIC, QuestionHandler::ask);
		route("GET", "/api/question/{}", BASIC, c -> detail(question(c.pi(0)), c.me));
		route("PUT", "/api/question/{}", BASIC, QuestionHandler::close);
		route("GET", "/api/conversation/{}", BASIC, c -> {
			Question q = question(c.pi(0));
			List<Object> list = new ArrayList<>();
			for (int id : q.answers) if (!hidden(store.answers.get(id), c.me)) list.add(answer(store.answers.get(id), c.me));
			return m("Question", detail(q, c.me), "Answer", list);
		});
		route("PUT", "/api/questionupvote/{}", BASIC, c -> voteQuestion(c, 1));
		route("PUT", "/api/questiondownvote/{}", BASIC, c -> voteQuestion(c, -1));
		route("PUT", "/api/answerupvote/{}", BASIC, c -> voteAnswer(c, 1));
		route("PUT", "/api/answerdownvote/{}", BASIC, c -> voteAnswer(c, -1));
		route("PUT", "/api/flag/{}", BASIC, c -> {
			Question q = question(c.pi(0));
			c.jOneOf("flag_status", "flagged");
			if (q.userId == c.me.id) throw halt(400);
			q.flaggers.add(c.me.id);
			if (!q.flagged && q.flaggers.size() >= store.cfg("flag_threshold")) {
				q.flagged = true;
				store.users.get(q.userId).spamCount++;
			}
			return m("question_id", q.id, "flag_status", "flagged");
		});
		route("PUT", "/api/bookmark/{}", BASIC, c -> {
			Question q = question(c.pi(0));
			String st = c.jOneOf("bookmark_status", "active", "deactivated");
			if (st.equals("active")) q.bookmarks.putIfAbsent(c.me.id, Store.now()); else q.bookmarks.remove(c.me.id);
			return m("question_id", q.id, "user_id", c.me.id, "bookmark_status", st);
		});
		route("GET", "/api/bookmarkedquestions", BASIC, c -> {
			List<Question> l = new ArrayList<>();
			for (Question q : store.questions.values()) if (q.bookmarks.containsKey(c.me.id)) l.add(q);
			l.sort((a, b) -> Long.compare(b.bookmarks.get(c.me.id), a.bookmarks.get(c.me.id)));
			List<Object> out = new ArrayList<>();
			for (Question q : l) {
				Map<String, Object> o = m("question_id", q.id, "question_type", q.type, "question_text", q.text, "question_timestamp", q.ts,
					"question_answers", q.answers.size(), "question_pic", q.picture, "question_audio", q.audio);
				o.putAll(store.brief(store.users.get(q.userId)));
				out.add(o);
			}
			return out;
		});
		route("POST", "/api/answer", BASIC, QuestionHandler::postAnswer);
		route("GET", "/api/answer/{}", BASIC, c -> {
			Answer a = answer(c.pi(0));
			Question q = store.questions.get(a.questionId);
			if (q.userId == c.me.id) a.read = true;
			Map<String, Object> o = m("question_id", q.id, "question_type", q.type);
			o.putAll(answer(a, c.me));
			return o;
		});
		route("PUT", "/api/answer/{}", BASIC, QuestionHandler::classify);
		route("GET", "/api/questioncomment/{}", BASIC, c -> comments(question(c.pi(0)).comments));
		route("GET", "/api/answercomment/{}", BASIC, c -> comments(answer(c.pi(0)).comments));
		route("POST", "/api/questioncomment", BASIC, c -> comment(c, question(Store.toInt(c.need("question_id"))), null));
		route("POST", "/api/answercomment", BASIC, c -> {
			Answer a = answer(Store.toInt(c.need("answer_id")));
			return comment(c, store.questions.get(a.questionId), a);
		});
	}

	static Question question(int id) {
		Question q = store.questions.get(id);
		if (q == null) throw halt(400);
		return q;
	}

	static Answer answer(int id) {
		Answer a = store.answers.get(id);
		if (a == null) throw halt(400);
		return a;
	}

	static int count(Map<Integer, Integer> votes, int dir) {
		int n = 0;
		for (int v : votes.values()) if (v == dir) n++;
		return n;
	}

	static boolean hidden(Answer a, User viewer) {
		return store.blocked(viewer, store.users.get(a.userId)) || (a.status.equals("flagged") && store.questions.get(a.questionId).userId != viewer.id && a.userId != viewer.id);
	}

	static boolean allowedToAnswer(Question q, User u) {
		return q.status.equals("distributed") && q.userId != u.id && !q.flagged && store.speaks(u, q.lang) && !store.blocked(u, store.users.get(q.userId));
	}

	static boolean answered(Question q, User u) {
		for (int id : q.answers) if (store.answers.get(id).userId == u.id) return true;
		return false;
	}

	/** A feed row (MainPageQuestionData keys). */
	static Map<String, Object> feedRow(Question q, User viewer) {
		User a = store.users.get(q.userId);
		int up = count(q.votes, 1), down = count(q.votes, -1);
		return m("question_id", q.id, "type", q.type, "status", q.flagged || q.flaggers.contains(viewer.id) ? "flagged" : "active",
			"question_credits", q.credits, "question_text", q.text, "question_timestamp", q.ts, "picture", q.picture, "audio_clip", q.audio,
			"answers", q.answers.size(), "user_id", a.id, "user_name", a.name, "user_fb_id", a.fbId, "user_country", a.assocCountry,
			"user_xp", a.experience, "user_level", store.level(a), "profile_pic", a.profilePic,
			"bookmark_status", q.bookmarks.containsKey(viewer.id) ? "active" : "deactivated", "comments", q.comments.size(),
			"upvotes", up, "downvotes", down, "value", up - down, "question_status", q.status, "target_language", q.lang);
	}

	/** One question (GET /api/question/{id}, conversation and my-question keys). */
	static Map<String, Object> detail(Question q, User viewer) {
		User a = store.users.get(q.userId);
		int up = count(q.votes, 1), down = count(q.votes, -1);
		return m("question_id", q.id, "question_type", q.type, "question_credits", q.credits, "question_text", q.text,
			"question_timestamp", q.ts, "question_picture", q.picture, "question_audio", q.audio, "question_answers", q.answers.size(),
			"question_target_language", q.lang, "question_status", q.status, "user_id", a.id, "user_name", a.name, "user_fb_id", a.fbId,
			"user_country", a.assocCountry, "user_xp", a.experience, "user_level", store.level(a), "user_pic", a.profilePic,
			"user_profile_pic", a.profilePic, "allowed_to_answer", String.valueOf(allowedToAnswer(q, viewer)),
			"has_already_answered", String.valueOf(answered(q, viewer)), "question_flagged", q.flagged || q.flaggers.contains(viewer.id) ? "flagged" : "active",
			"question_bookmark_status", q.bookmarks.containsKey(viewer.id) ? "active" : "deactivated",
			"question_comments", q.comments.size(), "question_upvotes", up, "question_downvotes", down, "question_value", up - down,
			"question_unread_answers", viewer.id == q.userId ? unread(q) : 0);
	}

	static int unread(Question q) {
		int n = 0;
		for (int id : q.answers) if (!store.answers.get(id).read) n++;
		return n;
	}

	/** One answer (MainPageConversationAnswerData keys). */
	static Map<String, Object> answer(Answer a, User viewer) {
		int up = count(a.votes, 1), down = count(a.votes, -1);
		Map<String, Object> o = m("answer_id", a.id, "status", a.status, "answer_text", a.text, "answer_timestamp", a.ts,
			"answer_pic", a.pic, "answer_audio", a.audio);
		o.putAll(store.brief(store.users.get(a.userId)));
		o.putAll(m("comments", a.comments.size(), "upvotes", up, "downvotes", down, "value", up - down, "credits", a.credits));
		return o;
	}

	static Object feed(Call c) {
		User me = c.me;
		String lang = me.filter.get("current_question_target_language");
		long before = c.q("before") == null ? Long.MAX_VALUE : Math.max(0, Store.toInt(c.q("before")));
		List<Question> l = new ArrayList<>();
		for (Question q : store.questions.values()) {
			if (q.ts >= before || store.blocked(me, store.users.get(q.userId))) continue;
			if (!blank(lang) && !lang.equals(q.lang)) continue;
			if (store.on(me, q.type.equals("lxr") ? "hide_lxr" : "hide_question")) continue;
			if (!q.status.equals("distributed") && !store.on(me, "show_closed_questions")) continue;
			l.add(q);
		}
		l.sort((a, b) -> Long.compare(b.ts, a.ts));
		List<Object> out = new ArrayList<>();
		for (Question q : l.subList(0, Math.min(l.size(), store.cfg("page_size")))) out.add(feedRow(q, me));
		return out;
	}

	static Object ask(Call c) {
		User me = c.me;
		String type = c.f("type") == null ? "question" : c.f("type"), text = c.f("text");
		String lang = blank(c.f("target_language")) ? me.filter.get("current_question_target_language") : c.f("target_language");
		Store.Media audio = c.file("audio"), pic = c.file("pic");
		int credits = c.f("credits") == null ? 0 : Store.toInt(c.f("credits"));
		if (!type.equals("question") && !type.equals("lxr") || blank(lang) || credits < 0 || credits > store.cfg("max_credits_question")) throw halt(400);
		if (blank(text) && audio == null && pic == null) throw halt(400);
		if (me.credits < credits) throw halt(402);
		me.credits -= credits;
		Question q = new Question();
		q.id = store.next("question");
		q.userId = me.id;
		q.type = type;
		q.text = blank(text) ? null : text;
		q.lang = lang;
		q.credits = credits;
		q.ts = store.tick();
		if (audio != null) q.audio = store.save("audio/questions", "q" + q.id, audio, ".3gp");
		if (pic != null) q.picture = store.save("pic/questions", "q" + q.id, pic, ".jpg");
		store.questions.put(q.id, q);
		for (User u : store.users.values()) {
			if (u.id == me.id || store.blocked(u, me) || !store.speaks(u, lang)) continue;
			Map<String, Object> content = store.about(me, q, "question_status", q.status, "target_language", lang);
			if (type.equals("lxr")) { if (store.on(u, "enable_lxr_notifs")) store.notify(u.id, "new_lxr", content, true); }
			else if (!store.on(u, "disable_question_notifs")) store.notify(u.id, lang.equals(u.nativeLang) ? "new_nl_question" : "new_question", content, true);
		}
		return m("question_id", q.id, "question_timestamp", q.ts, "pic_uploaded", String.valueOf(pic != null),
			"audio_uploaded", String.valueOf(audio != null), "user_credits", me.credits);
	}

	static Object close(Call c) {
		Question q = question(c.pi(0));
		String st = c.jOneOf("question_status", "closed", "waiting_for_credit_distribution");
		if (q.userId != c.me.id || !q.status.equals("distributed")) throw halt(400);
		List<Answer> open = new ArrayList<>();
		for (int id : q.answers) {
			Answer a = store.answers.get(id);
			if (a.status.equals("new") || a.status.equals("helpful")) open.add(a);
		}
		if (st.equals("closed") || q.answers.isEmpty()) distribute(q, open);
		else {
			q.status = st;
			store.notify(q.userId, "question_closed_distribute", m("question_id", q.id, "question_type", q.type, "question_text", q.text,
				"question_status", q.status, "question_credits", q.credits), true);
		}
		return m("question_id", q.id, "question_status", q.status);
	}

	/** Closes the question and shares its credits among the winning answers' authors (refund when none). */
	static void distribute(Question q, List<Answer> winners) {
		q.status = "closed";
		User asker = store.users.get(q.userId);
		if (q.credits == 0) return;
		if (winners.isEmpty()) { asker.credits += q.credits; return; }
		int share = q.credits / winners.size(), rest = q.credits % winners.size();
		for (Answer a : winners) {
			a.credits = share + (rest-- > 0 ? 1 : 0);
			if (a.credits > 0) store.credit(store.users.get(a.userId), a.credits, asker, q);
		}
	}

	static Object classify(Call c) {
		Answer a = answer(c.pi(0));
		Question q = store.questions.get(a.questionId);
		String st = c.jOneOf("answer_status", "helpful", "not_helpful", "flagged");
		if (q.userId != c.me.id || q.status.equals("closed")) throw halt(400);
		User author = store.users.get(a.userId);
		String prev = a.status;
		a.status = st;
		a.read = true;
		if (st.equals("helpful") && !prev.equals("helpful")) {
			int got = store.addXp(author, store.cfg("helpful_answer_xp"), q.lang);
			store.xpNotice(author, "new_xp", got, store.cfg("helpful_answer_xp"), c.me, q);
		}
		if (st.equals("flagged") && !prev.equals("flagged")) author.spamCount++;
		store.notify(author.id, "answer_classified", m("answer_id", a.id, "answer_status", st, "answer_text", a.text,
			"question_id", q.id, "question_type", q.type, "question_text", q.text, "question_status", q.status), true);
		if (q.status.equals("waiting_for_credit_distribution")) {
			List<Answer> helpful = new ArrayList<>();
			boolean all = true;
			for (int id : q.answers) {
				Answer x = store.answers.get(id);
				all &= !x.status.equals("new");
				if (x.status.equals("helpful")) helpful.add(x);
			}
			if (all) distribute(q, helpful);
		}
		return m("answer_id", a.id, "answer_status", st, "question_status", q.status);
	}

	static Object postAnswer(Call c) {
		User me = c.me;
		Question q = question(Store.toInt(c.need("question_id")));
		String text = c.f("text");
		Store.Media audio = c.file("audio"), pic = c.file("pic");
		if (blank(text) && audio == null && pic == null) throw halt(400);
		if (!allowedToAnswer(q, me) || answered(q, me)) throw halt(403);
		Answer a = new Answer();
		a.id = store.next("answer");
		a.questionId = q.id;
		a.userId = me.id;
		a.text = blank(text) ? null : text;
		a.ts = store.tick();
		if (audio != null) a.audio = store.save("audio/answers", "a" + a.id, audio, ".3gp");
		if (pic != null) a.pic = store.save("pic/answers", "a" + a.id, pic, ".jpg");
		store.answers.put(a.id, a);
		q.answers.add(a.id);
		int gain = store.cfg("answer_xp");
		boolean quick = a.ts - q.ts <= 60L * store.cfg("quick_answer_time");
		if (quick) gain += store.cfg("quick_answer_xp");
		int got = store.addXp(me, gain, q.lang);
		store.xpNotice(me, quick ? "new_quick_xp" : "new_xp", got, gain, store.users.get(q.userId), q);
		Map<String, Object> content = store.about(me, q, "question_status", q.status, "answer_id", a.id, "answer_text", a.text);
		User asker = store.users.get(q.userId);
		store.notify(asker.id, q.type.equals("lxr") ? "new_lxr_answer" : "new_answer", content, true);
		store.notify(asker.id, "update_menu", m("unread_messages", store.unreadMessages(asker), "unread_answers", store.unreadAnswers(asker)), false);
		return m("answer_id", a.id, "pic_uploaded", String.valueOf(pic != null), "audio_uploaded", String.valueOf(audio != null));
	}

	static Object voteQuestion(Call c, int dir) {
		Question q = question(c.pi(0));
		return vote(c, q.votes, q.userId, dir, "question", q, m("question_id", q.id, "question_type", q.type, "question_text", q.text));
	}

	static Object voteAnswer(Call c, int dir) {
		Answer a = answer(c.pi(0));
		Question q = store.questions.get(a.questionId);
		return vote(c, a.votes, a.userId, dir, "answer", q, m("question_id", q.id, "question_type", q.type, "question_text", q.text,
			"answer_id", a.id, "answer_text", a.text));
	}

	/** 202 same vote before, 400 own item, 402 too little experience, 403 daily vote limit; the author's points follow the vote. */
	static Object vote(Call c, Map<Integer, Integer> votes, int authorId, int dir, String kind, Question q, Map<String, Object> ctx) {
		User me = c.me, author = store.users.get(authorId);
		c.jOneOf("vote", dir > 0 ? "upvote" : "downvote");
		if (authorId == me.id) throw halt(400);
		Integer prev = votes.get(me.id);
		if (prev != null && prev == dir) return new Reply(202, null);
		if (me.experience < store.cfg(dir > 0 ? "upvote_min_points" : "downvote_min_points")) throw halt(402);
		long today = me.votes.stream().filter(Store::isToday).count();
		if (today >= store.limit(me, "max_votes_day")) throw halt(403);
		votes.put(me.id, dir);
		me.votes.add(Store.now());
		int up = store.cfg(kind + "_upvote_xp"), down = store.cfg(kind + "_downvote_xp");
		int delta = dir > 0 ? up + (prev != null ? down : 0) : -down - (prev != null ? up : 0);
		int quota = store.cfg("daily_upvote_rep_quota");
		for (Store.XpEvent e : store.xp) if (e.user() == author.id && e.amount() > 0 && Store.isToday(e.ts())) quota -= e.amount();
		if (delta > 0) delta = Math.max(0, Math.min(delta, quota));
		int got = store.addXp(author, delta, q.lang);
		Map<String, Object> n = new LinkedHashMap<>(ctx);
		n.putAll(m("rep_amount", got, "user_xp", author.experience, "user_level", store.level(author), "points_to_go", store.pointsToGo(author),
			"upvote_rep_quota", Math.max(0, quota - Math.max(got, 0))));
		store.notify(author.id, (dir > 0 ? "upvote_" : "downvote_") + kind, n, true);
		if (dir < 0 && kind.equals("answer") && prev == null) {
			int cost = store.addXp(me, -store.cfg("answer_downvoter_xp"), q.lang);
			Map<String, Object> d = store.actor(author);
			d.putAll(ctx);
			d.putAll(m("rep_amount", cost, "user_xp", me.experience, "user_level", store.level(me), "points_to_go", store.pointsToGo(me)));
			store.notify(me.id, "answer_downvoter", d, true);
		}
		int ups = count(votes, 1), downs = count(votes, -1);
		return m("upvotes", ups, "downvotes", downs, "value", ups - downs);
	}

	static Object comments(List<Comment> list) {
		List<Object> out = new ArrayList<>();
		for (Comment k : list) {
			User u = store.users.get(k.userId());
			out.add(m("comment_id", k.id(), "user_id", u.id, "user_name", u.name, "user_fb_id", u.fbId, "user_profile_pic", u.profilePic,
				"user_country", u.assocCountry, "comment_text", k.text(), "comment_timestamp", k.ts()));
		}
		return out;
	}

	static Object comment(Call c, Question q, Answer a) {
		String text = c.f("comment_text") != null ? c.f("comment_text") : c.f("text");
		if (blank(text)) throw halt(400);
		Comment k = new Comment(store.next("comment"), c.me.id, text, Store.now());
		List<Comment> list = a == null ? q.comments : a.comments;
		list.add(k);
		int to = a == null ? q.userId : a.userId;
		if (to != c.me.id) {
			Map<String, Object> n = store.about(c.me, q, "question_status", q.status, "comment_id", k.id(), "comment_text", text);
			if (a != null) n.putAll(m("answer_id", a.id, "answer_text", a.text));
			store.notify(to, a == null ? "new_question_comment" : "new_answer_comment", n, true);
		}
		return m("comment_id", k.id(), "comment_timestamp", k.ts(), "comments", list.size());
	}
}
