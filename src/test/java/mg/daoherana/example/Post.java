/*
 * Example model mapped to the post table, with id as its primary key and title as a plain column.
 * The HasMany annotation relates a post to every Comment whose getPostId equals its getId, under
 * the name comments that getComments passes to hasMany. When the relation was loaded eagerly,
 * callers pass null as the connection.
 */
package mg.daoherana.example;

import java.sql.Connection;
import java.util.ArrayList;

import mg.dao.annotation.Column;
import mg.dao.annotation.Table;
import mg.daoherana.DaoHerana;
import mg.daoherana.relations.HasMany;

@Table(name = "post")
@HasMany(model = Comment.class, parentKeyGetter = "getId", foreignKeyGetter = "getPostId", relationName = "comments")
public class Post extends DaoHerana {
    @Column(name = "id", isPK = true)
    private int id;
    @Column(name = "title")
    private String title;

    public Post() {
    }

    public ArrayList<Comment> getComments(Connection connection) {
        return this.hasMany("comments", connection);
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    @Override
    public String toString() {
        return "Post(" + id + ", " + title + ")";
    }
}
