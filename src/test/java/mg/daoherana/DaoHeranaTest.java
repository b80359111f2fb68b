/*
 * Tests the DaoHerana model base class against a live database reached through Example.connect.
 * The areas covered are reading all rows, lookup by primary key, selection by a column map, bound
 * queries, deletes, and lazy and eager loading of hasMany and belongsTo relations. Before each
 * test, createTables rebuilds post and comment through Example and rebuilds tag here, and after
 * each test all three tables are dropped and the connection closed, so no test sees another's
 * inserts or deletes. The nested models cover cases the example models lack: no primary key, eager
 * loading named by annotation, and a relation declared in code.
 */
package mg.daoherana;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mg.dao.annotation.Column;
import mg.dao.annotation.Table;
import mg.daoherana.example.Comment;
import mg.daoherana.example.Example;
import mg.daoherana.example.Post;
import mg.daoherana.relations.BelongsTo;
import mg.daoherana.relations.EagerLoad;
import mg.daoherana.relations.HasMany;
import mg.daoherana.utils.DaoRelation;
import mg.daoherana.utils.DbUtils;

/**
 * Each test starts from post (1, 2) and comment (10 and 11 of post 1, 12 of post 2), made by the
 * example, and the table tag, made here.
 */
public class DaoHeranaTest {
    // a model without a primary key, with a column of wrapper type
    @Table(name = "tag")
    public static class Tag extends DaoHerana {
        /**
         * No field is marked isPK, so find rejects Tag and delete matches on every mapped column,
         * as findByPrimaryKey and deleteRemovesTheModelsRow expect.
         */
        @Column
        private String label;
        /**
         * An Integer rather than an int, so the getAll test also checks that a column of wrapper
         * type gets filled.
         */
        @Column
        private Integer weight;

        public void setLabel(String label) {
            this.label = label;
        }
        public Integer getWeight() {
            return weight;
        }
        public void setWeight(Integer weight) {
            this.weight = weight;
        }
    }

    // EagerPost and EagerComment load each other on every query
    @Table(name = "post")
    @EagerLoad({"comments"})
    @HasMany(model = EagerComment.class, parentKeyGetter = "getId", foreignKeyGetter = "getPostId", relationName = "comments")
    public static class EagerPost extends DaoHerana {
        // Maps to the same post table as Post; through the EagerLoad annotations, EagerPost asks
        // for its comments and EagerComment for its post on every query, so one getAll fills both
        // directions.
        @Column(isPK = true)
        private int id;

        public int getId() {
            return id;
        }
        public void setId(int id) {
            this.id = id;
        }
        // The tests call this with null only after eager loading has filled the relation.
        public ArrayList<EagerComment> getComments(Connection connection) {
            return this.hasMany("comments", connection);
        }
    }

    @Table(name = "comment")
    @EagerLoad({"post"})
    @BelongsTo(model = EagerPost.class, parentKeyGetter = "getPostId", foreignKeyGetter = "getId", relationName = "post")
    public static class EagerComment extends DaoHerana {
        // EagerComment has no field for the id or body columns of comment; only post_id is mapped.
        @Column(name = "post_id")
        private int postId;

        public int getPostId() {
            return postId;
        }
        public void setPostId(int postId) {
            this.postId = postId;
        }
        public EagerPost getPost(Connection connection) {
            return this.belongsTo("post", connection);
        }
    }

    // its relation is declared in code instead of by an annotation
    @Table(name = "post")
    public static class CodedPost extends DaoHerana {
        /**
         * CodedPost carries no HasMany annotation; its relation comes from the getRelation
         * override below, and relationDeclaredInCode expects it to load like Post's annotated one.
         */
        @Column(isPK = true)
        private int id;

        public void setId(int id) {
            this.id = id;
        }
        public ArrayList<Comment> getComments(Connection connection) {
            return this.hasMany("comments", connection);
        }
        @Override
        protected DaoRelation<?, ?>[] getRelation() {
            // The condition is tested per post and comment pair: for post 1, comments 10 and 11
            // have getPostId() 1 and pass, while comment 12 has 2 and is left out.
            return new DaoRelation<?, ?>[]{new DaoRelation<CodedPost, Comment>(
                DaoRelation.RelationType.hasMany, Comment.class, (post, comment) -> post.id == comment.getPostId(), "comments")};
        }
    }

    /**
     * Opened fresh in createTables and closed in dropTables, so each test gets its own connection.
     */
    private Connection connection;

    @BeforeEach
    void createTables() throws SQLException {
        connection = Example.connect();
        Example.createTables(connection);
        // Dropped first so CREATE TABLE does not fail if the table is already there.
        execute("DROP TABLE IF EXISTS tag");
        execute("CREATE TABLE tag(label varchar(20), weight int)");
        // The two identical ('a', 1) rows let deleteRemovesTheModelsRow show that deleting a model
        // without a key removes every row equal to it.
        execute("INSERT INTO tag VALUES ('a', 1), ('a', 1), ('a', 2), ('b', 1)");
    }

    @AfterEach
    void dropTables() throws SQLException {
        execute("DROP TABLE tag, comment, post");
        connection.close();
    }

    private void execute(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    /**
     * The argument is appended after FROM as is, so it may carry a WHERE clause, as
     * deleteRemovesTheModelsRow passes.
     */
    private int count(String table) throws SQLException {
        try (Statement statement = connection.createStatement();
            ResultSet res = statement.executeQuery("SELECT count(*) FROM " + table)) {
            // count(*) always yields exactly one row, so next() is called once without a check.
            res.next();
            return res.getInt(1);
        }
    }

    // the same connection, keeping each statement that it prepares
    private Connection recording(List<PreparedStatement> statements) {
        // A dynamic proxy forwards each Connection call to the shared connection and keeps any
        // PreparedStatement returned, so a test can count the statements a call prepared and check
        // that they were closed.
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
            (proxy, method, args) -> {
                Object result = method.invoke(connection, args);
                if (result instanceof PreparedStatement) {
                    statements.add((PreparedStatement) result);
                }
                return result;
            });
    }

    /**
     * Sorted so that assertions do not depend on the order in which the database returns rows.
     */
    private static int[] ids(List<Comment> comments) {
        return comments.stream().mapToInt(Comment::getId).sorted().toArray();
    }

    @Test
    void getAllReadsEveryRow() throws SQLException {
        List<PreparedStatement> statements = new ArrayList<>();
        // Reads through the recording proxy; the test expects one prepared statement for the whole
        // read, already closed when getAll returns.
        Comment[] comments = new Comment().getAll(recording(statements));
        assertEquals(1, statements.size());
        assertTrue(statements.get(0).isClosed());

        assertEquals(Comment[].class, comments.getClass());
        assertArrayEquals(new int[]{10, 11, 12}, ids(List.of(comments)));
        // Comment 12 is picked by id, not by position; its post_id of 2 checks the column whose
        // name differs from its field.
        Comment last = List.of(comments).stream().filter(c -> c.getId() == 12).findFirst().get();
        assertEquals(2, last.getPostId());
        assertEquals("hmm", last.getBody());

        // Tag has no key and a duplicate row, yet all four rows come back: weights 1, 1, 2 and 1
        // sort to 1, 1, 1, 2.
        assertArrayEquals(new int[]{1, 1, 1, 2},
            List.of(new Tag().<Tag>getAll(connection)).stream().mapToInt(Tag::getWeight).sorted().toArray());
    }

    @Test
    void findByPrimaryKey() throws SQLException {
        Post post = new Post().find(2, null, connection);
        assertEquals("second", post.getTitle());
        // No row has id 99, and find is expected to return null rather than throw.
        assertNull(new Post().find(99, null, connection));

        RuntimeException e = assertThrows(RuntimeException.class, () -> new Tag().find("a", null, connection));
        assertEquals("No primary-key, cannot search by id", e.getMessage());
    }

    @Test
    void selectMatchesEveryColumnOfTheMap() {
        // Both entries must hold: post_id 1 matches 10 and 11, and body 'agreed' then leaves only
        // 11.
        Comment[] comments = new Comment().select(Map.of("post_id", 1, "body", "agreed"), null, connection);
        assertArrayEquals(new int[]{11}, ids(List.of(comments)));

        // A null map and an empty map both add no condition, so all three comments come back.
        assertEquals(3, new Comment().select(null, null, connection).length);
        assertEquals(3, new Comment().select(Map.of(), null, connection).length);
    }

    @Test
    void queryBindsValues() {
        // Values bind to the ? marks in order: post_id = 1 gives 10 and 11, and id > 10 leaves 11.
        Comment[] comments = new Comment().query(
            "SELECT * FROM comment WHERE post_id = ? AND id > ?", new Object[]{1, 10}, null, connection);
        assertArrayEquals(new int[]{11}, ids(List.of(comments)));
    }

    @Test
    void deleteRemovesTheModelsRow() throws SQLException {
        Comment comment = new Comment().find(12, null, connection);
        // Comment has a primary key, so only row 12 goes.
        comment.delete(connection);
        assertArrayEquals(new int[]{10, 11}, ids(List.of(new Comment().getAll(connection))));

        // without a primary key every row equal to the model goes
        Tag tag = new Tag();
        // With no key, delete matches on label 'a' and weight 1, so both duplicate rows go while
        // ('a', 2) and ('b', 1) remain.
        tag.setLabel("a");
        tag.setWeight(1);
        tag.delete(connection);
        // AND binds tighter than OR, so this counts the rows ('a', 2) and ('b', 1).
        assertEquals(2, count("tag WHERE label = 'a' AND weight = 2 OR label = 'b' AND weight = 1"));
        assertEquals(2, count("tag"));
    }

    @Test
    void deleteByMap() throws SQLException {
        // The map works as in select: post_id 1 removes 10 and 11.
        new Comment().delete(Map.of("post_id", 1), connection);
        assertArrayEquals(new int[]{12}, ids(List.of(new Comment().getAll(connection))));

        // A null map adds no condition, so every row is deleted.
        new Comment().delete(null, connection);
        assertEquals(0, count("comment"));
    }

    @Test
    void lazyHasManyIsLoadedOnceThenCached() throws SQLException {
        Post post = new Post().find(1, null, connection);
        // The first call, given a connection, queries the comments of post 1.
        ArrayList<Comment> comments = post.getComments(connection);
        assertArrayEquals(new int[]{10, 11}, ids(comments));

        execute("INSERT INTO comment VALUES (13, 1, 'late')");
        // A row inserted after loading is not seen: the same list object comes back, still of size
        // 2.
        assertSame(comments, post.getComments(connection));
        assertEquals(2, post.getComments(connection).size());

        // a model made by hand, not read from a query
        Post made = new Post();
        // This model was never read from a query; with its id set to 2, the relation still loads
        // through getId.
        made.setId(2);
        assertArrayEquals(new int[]{12}, ids(made.getComments(connection)));
    }

    @Test
    void lazyBelongsTo() throws SQLException {
        // Comment 13 refers to post 99, which has no row, so its belongsTo is expected to give
        // null.
        execute("INSERT INTO comment VALUES (13, 99, 'orphan')");

        // The explicit <Comment> type argument lets getPost be chained on the generic result of
        // find.
        assertEquals("second", new Comment().<Comment>find(12, null, connection).getPost(connection).getTitle());
        assertNull(new Comment().<Comment>find(13, null, connection).getPost(connection));
    }

    @Test
    void eagerLoadsNamedInTheCall() {
        // The relation named here is loaded during getAll, so getComments(null) needs no
        // connection afterward: post 1 gets 10 and 11, post 2 gets 12.
        Post[] posts = new Post().getAll(new String[]{"comments"}, connection);
        for (Post post : posts) {
            assertArrayEquals(post.getId() == 1 ? new int[]{10, 11} : new int[]{12}, ids(post.getComments(null)));
        }

        for (Comment comment : new Comment().<Comment>getAll(new String[]{"post"}, connection)) {
            assertEquals(comment.getPostId(), comment.getPost(null).getId());
        }
    }

    @Test
    void eagerLoadAnnotationLoadsOnEveryQuery() {
        // No relation is named in the call; the EagerLoad annotations alone fill both directions.
        EagerComment[] comments = new EagerComment().getAll(connection);

        assertEquals(3, comments.length);
        for (EagerComment comment : comments) {
            EagerPost post = comment.getPost(null);
            assertEquals(comment.getPostId(), post.getId());
            // Post 1 has two comments and post 2 has one.
            assertEquals(post.getId() == 1 ? 2 : 1, post.getComments(null).size());
        }
    }

    @Test
    void nestedEagerLoadsThroughMapLoads() {
        Post loader = new Post();
        // Keys are fully qualified class names, each mapped to the relations to load for models of
        // that class, so posts load their comments and those comments load their post in the same
        // getAll.
        loader.setMapLoads(Map.of(
            Post.class.getName(), List.of("comments"),
            Comment.class.getName(), List.of("post")));

        for (Post post : loader.<Post>getAll(connection)) {
            for (Comment comment : post.getComments(null)) {
                assertEquals(post.getId(), comment.getPost(null).getId());
            }
        }
    }

    @Test
    void relationDeclaredInCode() throws SQLException {
        CodedPost post = new CodedPost().find(1, null, connection);
        assertArrayEquals(new int[]{10, 11}, ids(post.getComments(connection)));
    }

    @Test
    void unknownRelationThrows() {
        Post post = new Post();
        // A name that matches no relation throws this message for both kinds of relation.
        assertEquals("Relation not found",
            assertThrows(RuntimeException.class, () -> post.hasMany("nope", connection)).getMessage());
        assertEquals("Relation not found",
            assertThrows(RuntimeException.class, () -> post.belongsTo("nope", connection)).getMessage());
    }

    @Test
    void whereConditionJoinsColumns() {
        // Each column becomes "column = ?", joined by AND unless another operator is given.
        assertEquals("a = ? AND b = ?", DbUtils.makeWhereCondition(List.of("a", "b")));
        assertEquals("a = ? OR b = ?", DbUtils.makeWhereCondition(List.of("a", "b"), "OR"));
    }
}
