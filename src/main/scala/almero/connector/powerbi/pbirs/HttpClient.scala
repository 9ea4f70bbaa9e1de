/*
 * Builds one shared WS client on an actor system started at first use.
 */
package almero.connector.powerbi.pbirs

import org.apache.pekko.actor.ActorSystem
import play.api.libs.ws.ahc.StandaloneAhcWSClient

object HttpClient {
  private implicit val system: ActorSystem = ActorSystem("powerbi-connector")

  val ws: StandaloneAhcWSClient = StandaloneAhcWSClient()

}
