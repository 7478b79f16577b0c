// Test stand-in for a replica set: sessions, and transactions that only answer ok; writes land at once.
package mongo_stub;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class ReplicaSetBackend extends MemoryBackend {

  @Override
  public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
    if (command.endsWith("Transaction")) {
      return new Document("ok", 1.0);
    }
    Document reply = super.handleCommand(channel, databaseName, command, query);
    if (command.equals("isMaster")) {
      reply.put("logicalSessionTimeoutMinutes", 30);
    }
    return reply;
  }
}
