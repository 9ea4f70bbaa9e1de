/*
 * Checks that parse turns each value's toString back into that value, and that it rejects other
 * casing, naming the input in the message.
 */
package almero.connector.powerbi.pbirs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AuthSchemeTest {

  @Test
  def parseAcceptsExactlyTheOfferedNames(): Unit = {
    assertEquals(AuthScheme.values, AuthScheme.values.map(s => AuthScheme.parse(s.toString).get))
    assertEquals("pbirs_invalid_AuthScheme: basic", AuthScheme.parse("basic").failed.get.getMessage)
  }
}
