/*
 * Caches posts and their comments in one SQLite table. Rows with toid 0 are posts, and a comment
 * row stores its post's tucaoid in toid. addTucao writes server data in and replaces earlier
 * copies. The public readers fetch posts newest first through query or queryHot, then attach
 * comments via queryComment. Rows are read by fixed column position, and every list helper returns
 * null rather than an empty list when nothing matches.
 */
package com.obvozo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obvozo.entity.Comment;
import com.obvozo.entity.Reply;
import com.obvozo.entity.TuCao;
import com.obvozo.entity.User;

import java.util.ArrayList;
import java.util.List;

public class LocalRecordsDBHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "TucaoRecords.db";
    public static final int DB_VERSION = 1;
    /**
     * Only id and tucaoid have declared types; the other columns have none, so the text bound by
     * insert stays text. Readers depend on this column order: 0 id, 1 tucaoid, 2 pub_time, 3
     * image, 4 commentnum, 5 content, 6 alias, 7 userid, 8 name, 9 avatar, 10 isofficial, 11 toid,
     * 12 like, 13 unlike, 14 userlike.
     */
    public static final String CREATE_TABLE_SQL = "create table tucao(id integer primary key autoincrement, tucaoid integer, pub_time, image, commentnum, content, alias, userid, name, avatar, isofficial, toid, like, unlike, userlike)";

    public LocalRecordsDBHelper(Context context, String name, int version){
        super(context, name, null, version);
    }

    public LocalRecordsDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}

    /**
     * Returns the newest post with isofficial 0 plus up to 10 of its comments, or null when none
     * is stored. A non-null list from query always holds at least one row, so get(0) cannot fail.
     */
    public TuCao queryLastSubject(){
        List<TuCao> tucaos = query(1, 0);
        TuCao tuCao = null;
        if(tucaos != null){
            tuCao = tucaos.get(0);
            tuCao.setComments(queryComment(tuCao.getId(), 10));
        }
        return tuCao;
    }

    /**
     * Returns the newest posts with isofficial 1, up to limit, each with at most 5 comments, or
     * null when none match.
     */
    public List<TuCao> queryLatestTucao(int limit){
        List<TuCao> tucaos = query(limit, 1);
        if(tucaos != null){
            for(TuCao tucao : tucaos){
                tucao.setComments(queryComment(tucao.getId(), 5));
            }
        }
        return tucaos;
    }

    /**
     * Works like queryLatestTucao but keeps only posts with more than 9 comments.
     */
    public List<TuCao> queryLatestHotTucao(int limit){
        List<TuCao> tucaos = queryHot(limit, 1);
        if(tucaos != null){
            for(TuCao tucao : tucaos){
                tucao.setComments(queryComment(tucao.getId(), 5));
            }
        }
        return tucaos;
    }

    /**
     * For each post, delete first removes the stored post and its comments, so saving the same
     * post twice replaces it. The post row is stored with toid 0 and zero likes, and each comment
     * row gets the post id as toid and commentnum 0. A missing user is stored as empty strings and
     * user id 0. All rows share the given isofficial value.
     */
    public void addTucao(List<TuCao> tuCaos, int isofficial){
        for(TuCao tuCao : tuCaos){
            delete(tuCao.getId());
            if(tuCao.getUser() != null){
                insert(tuCao.getId(), tuCao.getPubTime(), tuCao.getImage(), tuCao.getCommentNum(), tuCao.getContent(), tuCao.getUser().getAlias(), tuCao.getUser().getId(), tuCao.getUser().getName(), tuCao.getUser().getAvatar(), isofficial, 0, 0, 0, 0);
            }
            else{
                insert(tuCao.getId(), tuCao.getPubTime(), tuCao.getImage(), tuCao.getCommentNum(), tuCao.getContent(), "", 0, "", "", isofficial, 0, 0, 0, 0);
            }
            if(tuCao.getComments() != null){
                for(Comment comment : tuCao.getComments()){
                    if(comment.getUser() != null){
                        insert(comment.getId(), comment.getPubTime(), comment.getImage(), 0, comment.getContent(), comment.getUser().getAlias(), comment.getUser().getId(), comment.getUser().getName(), comment.getUser().getAvatar(), isofficial, tuCao.getId(), comment.getLike(), comment.getUnlike(), comment.getUserLike());
                    }
                    else{
                        insert(comment.getId(), comment.getPubTime(), comment.getImage(), 0, comment.getContent(), "", 0, "", "", isofficial, tuCao.getId(), comment.getLike(), comment.getUnlike(), comment.getUserLike());
                    }
                }
            }
        }
    }

    /**
     * Collects the user's latest rows, posts and comments alike, newest pub_time first, then looks
     * up each row's parent post. For a comment with id 42 whose toid is 7, the subquery yields 7
     * and the outer query finds post 7. For the user's own post the subquery yields 0, which
     * matches only a stored post whose tucaoid is 0; otherwise the reply's post is null.
     */
    public List<Reply> queryLatestReply(int limit, int userID){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from tucao where userid = ? order by pub_time desc limit ? offset 0", new String[] {"" + userID, "" + limit});
        List<Reply> replies = null;
        // moveToFirst only tests for rows. moveToPrevious then steps back before the first row, so
        // the while loop's moveToNext reads from row 0 onward, and the other readers use the same
        // pattern.
        if(!cursor.moveToFirst()){
            cursor.close();
        }
        else{
            replies = new ArrayList<Reply>();
            cursor.moveToPrevious();
            while (cursor.moveToNext()){
                Reply reply = new Reply();
                reply.setId(cursor.getInt(1));
                reply.setPubTime(cursor.getString(2));
                reply.setContent(cursor.getString(5));
                User user = new User();
                user.setAlias(cursor.getString(6));
                user.setId(cursor.getInt(7));
                user.setName(cursor.getString(8));
                user.setAvatar(cursor.getString(9));
                reply.setUser(user);
                reply.setLikeNum(cursor.getInt(12));
                reply.setUnlikeNum(cursor.getInt(13));
                replies.add(reply);
            }
            cursor.close();
            for(Reply reply : replies){
                cursor = db.rawQuery("select * from tucao where toid = ? and tucaoid = (select toid from tucao where tucaoid = ? and userid = ?)", new String[] {"" + 0, "" + reply.getId(), "" + userID});
                if(!cursor.moveToFirst()){
                    reply.setTucao(null);
                }
                else{
                    TuCao tucao = new TuCao();
                    tucao.setId(cursor.getInt(1));
                    tucao.setPubTime(cursor.getString(2));
                    tucao.setImage(cursor.getString(3));
                    tucao.setCommentNum(cursor.getInt(4));
                    tucao.setContent(cursor.getString(5));
                    User user = new User();
                    user.setAlias(cursor.getString(6));
                    user.setId(cursor.getInt(7));
                    user.setName(cursor.getString(8));
                    user.setAvatar(cursor.getString(9));
                    tucao.setUser(user);
                    reply.setTucao(tucao);
                }
                cursor.close();
            }
        }
        return replies;
    }

    /**
     * Removes the row with this tucaoid and every row whose toid points at it, that is, the post
     * and its comments.
     */
    private void delete(int tucaoid){
        this.getWritableDatabase().execSQL("delete from tucao where tucaoid = ? or toid = ?", new String[] {"" + tucaoid, "" + tucaoid});
    }

    /**
     * All values, numbers included, are bound as strings, and the leading null lets SQLite assign
     * the autoincrement id.
     */
    private void insert(int tucaoid, String pub_time, String image, int commentnum, String content, String alias, int userid, String name, String avatar, int isofficial, int toid, int like, int unlike, int userlike){
        this.getWritableDatabase().execSQL("insert into tucao values(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new String[] {"" + tucaoid, pub_time, image, "" + commentnum, content, alias, "" + userid, name, avatar, "" + isofficial, "" + toid, "" + like, "" + unlike, "" + userlike});
    }

    private List<TuCao> query(int limit, int isofficial){
        SQLiteDatabase db = this.getReadableDatabase();
        // pub_time is stored as text, so rows are ordered by string comparison, which follows time
        // order only if the stored time format sorts lexically.
        Cursor cursor = db.rawQuery("select * from tucao where isofficial = ? and toid = ? order by pub_time desc limit ? offset 0", new String[] {"" + isofficial, "" + 0, "" + limit});
        List<TuCao> tuCaos = null;
        if(!cursor.moveToFirst()){
            cursor.close();
        }
        else{
            tuCaos = new ArrayList<TuCao>();
            cursor.moveToPrevious();
            while (cursor.moveToNext()){
                TuCao tucao = new TuCao();
                tucao.setId(cursor.getInt(1));
                tucao.setPubTime(cursor.getString(2));
                tucao.setImage(cursor.getString(3));
                tucao.setCommentNum(cursor.getInt(4));
                tucao.setContent(cursor.getString(5));
                User user = new User();
                user.setAlias(cursor.getString(6));
                user.setId(cursor.getInt(7));
                user.setName(cursor.getString(8));
                user.setAvatar(cursor.getString(9));
                tucao.setUser(user);
                tuCaos.add(tucao);
            }
            cursor.close();
        }
        return tuCaos;
    }

    private List<TuCao> queryHot(int limit, int isofficial){
        SQLiteDatabase db = this.getReadableDatabase();
        // commentnum is stored as text, and SQLite ranks any text above any integer, so without
        // the cast every row would pass the > 9 test. With the cast, '12' passes and '9' does not.
        Cursor cursor = db.rawQuery("select * from tucao where isofficial = ? and toid = ? and cast(commentnum as int) > 9 order by pub_time desc limit ? offset 0", new String[] {"" + isofficial, "" + 0, "" + limit});
        Log.i(">..hot:", "quering hot");
        List<TuCao> tuCaos = null;
        if(!cursor.moveToFirst()){
            cursor.close();
        }
        else{
            tuCaos = new ArrayList<TuCao>();
            cursor.moveToPrevious();

            while (cursor.moveToNext()){
                TuCao tucao = new TuCao();
                tucao.setId(cursor.getInt(1));
                tucao.setPubTime(cursor.getString(2));
                tucao.setImage(cursor.getString(3));
                tucao.setCommentNum(cursor.getInt(4));
                Log.i("num:", "" + tucao.getCommentNum());
                tucao.setContent(cursor.getString(5));
                User user = new User();
                user.setAlias(cursor.getString(6));
                user.setId(cursor.getInt(7));
                user.setName(cursor.getString(8));
                user.setAvatar(cursor.getString(9));
                tucao.setUser(user);
                tuCaos.add(tucao);
            }
            cursor.close();
        }
        return tuCaos;
    }

    private List<Comment> queryComment(int id, int limit){
        SQLiteDatabase db = this.getReadableDatabase();
        // Comments come back in ascending row id, which is the order addTucao inserted them, not
        // time order.
        Cursor cursor = db.rawQuery("select * from tucao where toid = ? order by id asc limit ? offset 0", new String[] {"" + id, "" + limit});
        List<Comment> comments = null;
        if(!cursor.moveToFirst()){
            cursor.close();
        }
        else{
            comments = new ArrayList<Comment>();
            cursor.moveToPrevious();
            while (cursor.moveToNext()){
                Comment comment = new Comment();
                comment.setId(cursor.getInt(1));
                comment.setPubTime(cursor.getString(2));
                comment.setImage(cursor.getString(3));
                comment.setContent(cursor.getString(5));
                User user = new User();
                user.setAlias(cursor.getString(6));
                user.setId(cursor.getInt(7));
                user.setName(cursor.getString(8));
                user.setAvatar(cursor.getString(9));
                comment.setUser(user);
                comment.setLike(cursor.getInt(12));
                comment.setUnlike(cursor.getInt(13));
                comment.setUserLike(cursor.getInt(14));
                comments.add(comment);
            }
            cursor.close();
        }
        return comments;
    }
}
