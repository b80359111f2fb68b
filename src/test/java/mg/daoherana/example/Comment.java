/*
 * Example model mapped to the comment table, with id as its primary key and post_id read into
 * postId. The BelongsTo annotation links each comment to the Post whose getId equals its
 * getPostId, and getPost reads that relation by its name, post.
 */
package mg.daoherana.example;

import java.sql.Connection;

import mg.dao.annotation.Column;
import mg.dao.annotation.Table;
import mg.daoherana.DaoHerana;
import mg.daoherana.relations.BelongsTo;

@Table(name = "comment")
@BelongsTo(model = Post.class, parentKeyGetter = "getPostId", foreignKeyGetter = "getId", relationName = "post")
public class Comment extends DaoHerana {
    @Column(name = "id", isPK = true)
    private int id;
    // the column name differs from the field name: the setter follows the field
    @Column(name = "post_id")
    private int postId;
    @Column
    private String body;

    public Comment() {
    }

    /**
     * The tests pass null here only after the post was loaded eagerly.
     */
    public Post getPost(Connection connection) {
        return this.belongsTo("post", connection);
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getPostId() {
        return postId;
    }
    public void setPostId(int postId) {
        this.postId = postId;
    }
    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }
    @Override
    public String toString() {
        return "Comment(" + id + ", post " + postId + ", " + body + ")";
    }
}
