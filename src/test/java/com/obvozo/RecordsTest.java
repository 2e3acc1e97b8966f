/*
 * Tests LocalRecordsDBHelper's TucaoRecords.db store and the jsonStrToObj parsers of TuCao,
 * Comment, User and Reply, with no screen and no server request. tucao builds a TuCao from JSON
 * with a given id, time and number of replies; the tests store such lists under kind 1 or kind 0
 * and read them back through the query methods, checking order, limits and which fields survive.
 */
package com.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvozo.entity.Comment;
import com.obvozo.entity.Reply;
import com.obvozo.entity.TuCao;
import com.obvozo.entity.User;
import com.obvozo.utils.LocalRecordsDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The local records (TucaoRecords.db) and the parsing of the server's answers that the lists rest on. */
public class RecordsTest extends AppTest {

	/**
	 * Reply ids are id times 100 plus i, each with like 2 and user_like 1; for example tucao 3
	 * with 11 replies gets ids 301 to 311 with contents c1 to c11, and 0 replies gives an empty
	 * comments array.
	 */
	private static TuCao tucao(int id, String time, int replies) {
		StringBuilder comments = new StringBuilder();
		for (int i = 1; i <= replies; i++) {
			comments.append(i > 1 ? "," : "").append("{\"tucaoid\":").append(id * 100 + i)
					.append(",\"content\":\"c").append(i).append("\",\"image\":\"\",\"like\":2,\"user_like\":1,\"user\":{\"name\":\"n\"}}");
		}
		return TuCao.jsonStrToObj("{\"tucaoid\":" + id + ",\"content\":\"t" + id + "\",\"pub_time\":\"" + time
				+ "\",\"commentnum\":" + replies + ",\"user\":{\"name\":\"n\",\"alias\":\"a\"},\"comments\":[" + comments + "]}");
	}

	@Test
	public void recordsKeepLatestHotAndTopicApart() {
		LocalRecordsDBHelper db = new LocalRecordsDBHelper(app(), "TucaoRecords.db", 1);
		List<TuCao> latest = new ArrayList<TuCao>();
		latest.add(tucao(1, "2013-05-01 10:00:00", 12));
		latest.add(tucao(2, "2013-05-02 10:00:00", 3));
		db.addTucao(latest, 1);
		db.addTucao(latest, 1); // stored again: replaced, not repeated
		List<TuCao> topic = new ArrayList<TuCao>();
		topic.add(tucao(3, "2013-05-03 10:00:00", 11));
		db.addTucao(topic, 0);

		// Newest first: t2, dated May 2, comes before t1, and t1 keeps only 5 of its 12 replies.
		List<TuCao> shown = db.queryLatestTucao(10);
		assertEquals(2, shown.size());
		assertEquals("t2", shown.get(0).getContent());
		assertEquals(5, shown.get(1).getComments().size());
		assertEquals("a", shown.get(1).getUser().getAlias());
		Comment first = shown.get(1).getComments().get(0);
		assertEquals("c1", first.getContent());
		assertEquals(2, first.getLike());
		assertEquals(1, first.getUserLike());

		// The hot query returns only t1, with 12 replies, and leaves out t2, with 3.
		List<TuCao> hot = db.queryLatestHotTucao(10);
		assertEquals(1, hot.size());
		assertEquals("t1", hot.get(0).getContent());

		// Kind 0 is what queryLastSubject reads, and the topic keeps 10 of its 11 replies.
		TuCao subject = db.queryLastSubject();
		assertEquals("t3", subject.getContent());
		assertEquals(10, subject.getComments().size());
	}

	@Test
	public void recordsGiveOnePageAndEachReplyItsOwnTucao() {
		LocalRecordsDBHelper db = new LocalRecordsDBHelper(app(), "TucaoRecords.db", 1);
		List<TuCao> latest = new ArrayList<TuCao>();
		// Twelve tucaos dated May 11 to May 22, each with 10 replies, exceed the limit of 10 used
		// below.
		for (int i = 1; i <= 12; i++) {
			latest.add(tucao(i, "2013-05-" + (10 + i) + " 10:00:00", 10));
		}
		// a reply without an image, by user 7, to user 5's tucao; then user 7's own, newer tucao
		latest.add(TuCao.jsonStrToObj("{\"tucaoid\":20,\"content\":\"t20\",\"pub_time\":\"2013-06-01 10:00:00\",\"user\":{\"userid\":5,\"name\":\"a\"},"
				+ "\"comments\":[{\"tucaoid\":21,\"content\":\"r\",\"like\":2,\"unlike\":1,\"pub_time\":\"2013-06-01 11:00:00\",\"user\":{\"userid\":7,\"name\":\"b\"}}]}"));
		latest.add(TuCao.jsonStrToObj("{\"tucaoid\":22,\"content\":\"t22\",\"pub_time\":\"2013-06-02 10:00:00\",\"user\":{\"userid\":7,\"name\":\"b\"}}"));
		db.addTucao(latest, 1);
		// Both queries cut the 14 stored tucaos to 10.
		assertEquals(10, db.queryLatestTucao(10).size());
		assertEquals(10, db.queryLatestHotTucao(10).size());

		// For user 7 two entries come back: first its own tucao with no parent, then the reply r,
		// which carries its parent t20 and its like and unlike counts.
		List<Reply> replies = db.queryLatestReply(10, 7);
		assertEquals(2, replies.size());
		assertNull(replies.get(0).getTucao());
		assertEquals("r", replies.get(1).getContent());
		assertEquals("t20", replies.get(1).getTucao().getContent());
		assertEquals(2, replies.get(1).getLikeNum());
		assertEquals(1, replies.get(1).getUnlikeNum());
	}

	@Test
	public void emptyRecordsGiveNothing() {
		LocalRecordsDBHelper db = new LocalRecordsDBHelper(app(), "TucaoRecords.db", 1);
		// An empty store answers null, not an empty list.
		assertNull(db.queryLatestTucao(10));
		assertNull(db.queryLatestHotTucao(10));
	}

	@Test
	public void parsingFillsDefaultsAndRefusesBadText() {
		// A null alias falls back to the name, and a missing level reads as -1.
		User user = User.jsonStrToObj("{\"name\":\"zhang\",\"alias\":null}");
		assertEquals("zhang", user.getAlias());
		assertEquals(-1, user.getLevel());
		Comment comment = Comment.jsonStrToObj("{\"content\":\"x\"}");
		// A comment without id or like gets -1 and 0, and no user object gives null.
		assertEquals(-1, comment.getId());
		assertEquals(0, comment.getLike());
		assertNull(comment.getUser());
		// A non-numeric tucaoid or text that is not JSON makes the parser answer null.
		assertNull(Comment.jsonStrToObj("{\"tucaoid\":\"abc\"}"));
		assertNull(TuCao.jsonStrToObj("not json"));
		// A tucao with no replies has null comments rather than an empty list.
		assertNull(tucao(4, "2013-05-04 10:00:00", 0).getComments());
		Reply reply = Reply.jsonStrToObj("{\"tucaoid\":8,\"like\":3,\"unlike\":1,\"tucao\":{\"tucaoid\":7,\"content\":\"t\",\"comments\":[]}}");
		assertEquals(3, reply.getLikeNum());
		assertEquals(1, reply.getUnlikeNum());
		assertEquals(7, reply.getTucao().getId());
	}
}
