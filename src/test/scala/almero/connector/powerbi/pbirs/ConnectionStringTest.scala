/*
 * Checks that ConnectionString.parse drops unknown keys, trims around keys and values, and keeps
 * key casing.
 */
package almero.connector.powerbi.pbirs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConnectionStringTest {

  @Test
  def parseKeepsKnownPairsInOrderAndUnquotesValues(): Unit = {
    assertEquals(
      Seq("Data Source" -> "sqlprod", "Database" -> "Sales", "User Id" -> "reader"),
      ConnectionString.parse("Data Source = sqlprod ;Provider=SQLOLEDB;Database=Sales;Timeout=30;User Id=reader")
    )
    // Inside quotes a doubled quote stands for one, and a semicolon does not split the pair.
    assertEquals(
      Seq("server" -> "a;\"b\"", "database" -> "x;'y"),
      ConnectionString.parse("server=\"a;\"\"b\"\"\";database='x;''y'")
    )
    // Text without pairs becomes a single File entry.
    assertEquals(Seq("File" -> "C:\\Finance\\targets.xlsx"), ConnectionString.parse("C:\\Finance\\targets.xlsx"))
    assertEquals(Seq("File" -> "/srv/data.csv"), ConnectionString.parse("/srv/data.csv"))
  }
}
