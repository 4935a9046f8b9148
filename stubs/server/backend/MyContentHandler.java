// Backend stand-in: the signed-in user's own questions and answers.
package backend;

import static backend.BackendServer.*;

import backend.Store.*;
import java.util.*;

final class MyContentHandler {
	static void register() {
		route("GET", "/api/myquestions", BASIC, c -> {
			List<Object> out = new ArrayList<>();
			for (Question q : newest(c.me.id)) {
				int up = QuestionHandler.count(q.votes, 1), down = QuestionHandler.count(q.votes, -1);
				out.add(m("question_id", q.id, "question_type", q.type, "status", q.status, "question_text", q.text,
					"question_answers", q.answers.size(), "question_timestamp", q.ts, "question_unread_answers", QuestionHandler.unread(q),
					"question_pic", q.picture, "question_audio", q.audio, "question_target_language", q.lang,
					"question_comments", q.comments.size(), "upvotes", up, "downvotes", down, "value", up - down,
					"question_credits", q.credits));
			}
			return out;
		});
		route("GET", "/api/myquestions/{}", BASIC, c -> {
			Question q = QuestionHandler.question(c.pi(0));
			if (q.userId != c.me.id) throw halt(400);
			List<Object> list = new ArrayList<>();
			for (int id : q.answers) {
				Answer a = store.answers.get(id);
				Map<String, Object> o = QuestionHandler.answer(a, c.me);
				o.put("status", status(a));
				list.add(o);
			}
			return m("Question", QuestionHandler.detail(q, c.me), "Answer", list);
		});
		route("GET", "/api/answer", BASIC, c -> {
			List<Answer> mine = new ArrayList<>();
			for (Answer a : store.answers.values()) if (a.userId == c.me.id) mine.add(a);
			mine.sort((a, b) -> Long.compare(b.ts, a.ts));
			List<Object> out = new ArrayList<>();
			for (Answer a : mine) {
				Question q = store.questions.get(a.questionId);
				Map<String, Object> o = m("question_id", q.id, "question_type", q.type, "status", status(a), "timestamp", a.ts,
					"question_text", q.text, "question_timestamp", q.ts, "question_status", q.status, "question_answers", q.answers.size(),
					"question_unread_answers", QuestionHandler.unread(q), "question_pic", q.picture, "question_audio", q.audio,
					"answer_id", a.id);
				o.putAll(store.brief(store.users.get(q.userId)));
				out.add(o);
			}
			return out;
		});
	}

	/** The status the asker's and the author's lists show: an answer not classified yet is "read" or "unread" by the asker. */
	static String status(Answer a) {
		return a.status.equals("new") ? (a.read ? "read" : "unread") : a.status;
	}

	static List<Question> newest(int userId) {
		List<Question> l = new ArrayList<>();
		for (Question q : store.questions.values()) if (q.userId == userId) l.add(q);
		l.sort((a, b) -> Long.compare(b.ts, a.ts));
		return l;
	}
}
