/*
 * Static JDBC helpers that prepare a statement and bind its parameters, and build WHERE clauses of
 * column equality placeholders.
 */
package mg.daoherana.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class DbUtils {
  private DbUtils() {}

  public static PreparedStatement getStatement(
      String requete,
      Iterable<Object> params,
      Connection connection )
      throws SQLException {

    PreparedStatement statement = connection.prepareStatement(requete);

    int indiceParam = 1;

    try {
      for (Object param : params) {
        // JDBC indices start at 1, and params bind in iteration order, so they must follow
        // placeholder order.
        statement.setObject(indiceParam++, param);
      }
    } catch (SQLException e) {
      // If binding fails, the prepared statement is closed before the exception is rethrown.
      statement.close();
      throw e;
    }

    return statement;
  }

  public static String makeWhereCondition(Iterable<String> primaries, String logicalComparator) {
    ArrayList<String> condList = new ArrayList<>();

    for (String primary : primaries) {
      condList.add(primary + " = ?");
    }

    // Columns id and code with OR give "id = ? OR code = ?", and no columns give an empty string.
    return String.join(" " + logicalComparator + " ", condList);
  }

  public static String makeWhereCondition(Iterable<String> primaries) {
    return makeWhereCondition(primaries, "AND");
  }
}
