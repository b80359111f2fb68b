/*
 * Checks that Post.getAll maps rows the same way through a MariaDB JDBC connection as through the
 * PostgreSQL one the other tests use. It builds its own post table with two rows, reads them back
 * and drops the table at the end.
 */
package mg.daoherana;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import mg.daoherana.example.Post;

/**
 * Settings: -Dmariadb.url, -Dmariadb.user and -Dmariadb.password, by default this machine's
 * MariaDB.
 */
class MariaDbTest {
    @Test
    void readsRowsThroughMariaDb() throws Exception {
        // The connection and statement close when the try block ends, including when an assertion
        // fails.
        try (Connection connection = DriverManager.getConnection(
                System.getProperty("mariadb.url", "jdbc:mariadb://localhost:3306/test"),
                System.getProperty("mariadb.user", "root"),
                System.getProperty("mariadb.password", ""));
            Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS post");
            statement.executeUpdate("CREATE TABLE post(id int primary key, title varchar(50))");
            statement.executeUpdate("INSERT INTO post VALUES (1, 'first'), (2, 'second')");

            Post[] posts = new Post().getAll(connection);

            assertEquals(2, posts.length);
            // The assertions read by index, expecting rows in id order.
            assertEquals(1, posts[0].getId());
            assertEquals("first", posts[0].getTitle());
            assertEquals(2, posts[1].getId());
            assertEquals("second", posts[1].getTitle());
            // Reached only when every assertion passes; otherwise the DROP TABLE IF EXISTS above
            // clears the table on the next run.
            statement.executeUpdate("DROP TABLE post");
        }
    }
}
