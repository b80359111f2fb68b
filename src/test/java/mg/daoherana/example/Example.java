/*
 * Command-line demo and shared fixture of the library. connect opens a connection from system
 * properties, createTables rebuilds post and comment with fixed rows, and main walks through
 * getAll, find, select, query, lazy and eager relations and delete, printing each result.
 * DaoHeranaTest calls connect and createTables before each test, so the rows inserted here are the
 * ones its assertions count on.
 */
package mg.daoherana.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

/**
 * Creates and fills the tables post and comment, then prints what each job of the library gives.
 * Settings: -Ddb.url, -Ddb.user and -Ddb.password, by default this machine's PostgreSQL.
 */
public class Example {
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(
            System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test"),
            System.getProperty("db.user", "postgres"),
            System.getProperty("db.password", ""));
    }

    public static void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Both tables are dropped first, so each call starts from the same rows whatever was
            // left before.
            statement.executeUpdate("DROP TABLE IF EXISTS comment");
            statement.executeUpdate("DROP TABLE IF EXISTS post");
            statement.executeUpdate("CREATE TABLE post(id int primary key, title varchar(50))");
            statement.executeUpdate("CREATE TABLE comment(id int primary key, post_id int, body varchar(100))");
            statement.executeUpdate("INSERT INTO post VALUES (1, 'first'), (2, 'second')");
            // Comments 10 and 11 belong to post 1 and 12 to post 2; the tests assert on these ids.
            statement.executeUpdate("INSERT INTO comment VALUES (10, 1, 'nice'), (11, 1, 'agreed'), (12, 2, 'hmm')");
        }
    }

    public static void main(String[] args) throws SQLException {
        // The connection closes when main ends, even if a step throws.
        try (Connection connection = connect()) {
            createTables(connection);

            System.out.println("getAll: " + Arrays.toString(new Post().getAll(connection)));
            System.out.println("find 2: " + new Post().find(2, null, connection));
            System.out.println("select post_id = 1: "
                + Arrays.toString(new Comment().select(Map.of("post_id", 1), null, connection)));
            System.out.println("query body like 'a%': " + Arrays.toString(new Comment().query(
                "SELECT * FROM comment WHERE body LIKE ?", new Object[]{"a%"}, null, connection)));

            Post first = new Post().find(1, null, connection);
            // Lazy loading, so getComments is given the connection it queries with.
            System.out.println("lazy hasMany of post 1: " + first.getComments(connection));

            Post[] eager = new Post().getAll(new String[]{"comments"}, connection);
            for (Post post : eager) {
                // The comments were loaded during getAll, so no connection is passed.
                System.out.println("eager hasMany of " + post + ": " + post.getComments(null));
            }

            Comment comment = new Comment().find(12, null, connection);
            System.out.println("belongsTo of comment 12: " + comment.getPost(connection));

            // Deletes by primary key, removing only comment 12, which leaves post 2 without
            // comments.
            comment.delete(connection);
            System.out.println("after delete of comment 12: " + Arrays.toString(new Comment().getAll(connection)));
        }
    }
}
