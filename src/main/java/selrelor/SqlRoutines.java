package selrelor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// The hymn database: a Microsoft Access file with one table Hymns(ID, Title, Score), read through UCanAccess.
class SqlRoutines {
  private static Connection connection;

  // Opens the file and lists its hymns as "<ID> <Title>"; the previous database stays on failure.
  static List<String> LoadMDB(String path) throws SQLException {
    Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + path);
    List<String> hymns = new ArrayList<>();
    try (ResultSet rs = c.createStatement().executeQuery("SELECT ID, Title FROM Hymns ORDER BY ID")) {
      while (rs.next()) {
        hymns.add(rs.getInt(1) + " " + rs.getString(2));
      }
    } catch (SQLException ex) {
      c.close();
      throw ex;
    }
    if (connection != null) {
      connection.close();
    }
    connection = c;
    return hymns;
  }

  static String[] LoadHymn(int number) throws SQLException {
    if (connection == null) {
      throw new SQLException("no database loaded");
    }
    try (PreparedStatement ps = connection.prepareStatement("SELECT ID, Title, Score FROM Hymns WHERE ID = ?")) {
      ps.setInt(1, number);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        throw new SQLException("no hymn " + number);
      }
      return new String[]{rs.getInt(1) + " " + rs.getString(2), rs.getString(3)};
    }
  }
}
