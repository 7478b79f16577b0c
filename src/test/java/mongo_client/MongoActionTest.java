/*
 * Tests MongoAction against an in-memory server whose backend answers as a replica set, so that
 * sessions work. Each test instance builds its own client, collection and injector. The runs
 * counter records how many times an action body executes, which separates retried failures from
 * those passed straight through.
 */
package mongo_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.inject.Guice;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import mongo_stub.ReplicaSetBackend;
import org.bson.Document;
import org.junit.Test;

public class MongoActionTest {
  private final MongoClient client =
      MongoClients.create(new MongoServer(new ReplicaSetBackend()).bindAndGetConnectionString());
  private final MongoCollection<Document> collection = client.getDatabase("test").getCollection("items");
  /**
   * Guice builds MongoAction with this test's client bound as the MongoClient instance.
   */
  private final MongoAction mongoAction = Guice.createInjector(
      binder -> binder.bind(MongoClient.class).toInstance(client)).getInstance(MongoAction.class);
  private final AtomicInteger runs = new AtomicInteger();

  /**
   * Returns the count after inserting, so a successful result shows which attempt succeeded.
   */
  private int insertCountingRuns(ClientSession session, int id) {
    runs.incrementAndGet();
    collection.insertMany(session, List.of(new Document("_id", id)));
    return runs.get();
  }

  @Test
  public void atomicActionInSession() {
    assertEquals("done", mongoAction.atomicActionInSession(session -> {
      collection.insertMany(session, List.of(new Document("_id", 1), new Document("_id", 2)));
      return "done";
    }));
    assertEquals(2, collection.countDocuments());
  }

  @Test
  public void atomicActionWithRetryInSession() {
    collection.insertOne(new Document("_id", 0));
    // The first run inserts the stored _id 0 again, the second _id 1.
    assertEquals(2, (int) mongoAction.atomicActionWithRetryInSession(2,
        session -> insertCountingRuns(session, runs.get())));

    runs.set(0);
    // Reinserting _id 0 fails on every attempt, so a retry limit of 2 gives three runs before the
    // bulk write error escapes.
    assertThrows(MongoBulkWriteException.class, () -> mongoAction.atomicActionWithRetryInSession(2,
        session -> insertCountingRuns(session, 0)));
    assertEquals(3, runs.get());

    runs.set(0);
    // An IllegalStateException is expected to surface after one run, without any retry.
    assertThrows(IllegalStateException.class, () -> mongoAction.atomicActionWithRetryInSession(2,
        session -> { runs.incrementAndGet(); throw new IllegalStateException(); }));
    assertEquals(1, runs.get());
  }
}
