/*
 * Hands out a new session from the injected MongoClient on each getSession call; the factory is
 * singleton-scoped.
 */
package mongo_client.factory;

import com.google.inject.Inject;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;

import javax.inject.Singleton;

@Singleton
public class MongoSessionFactory {

  @Inject
  MongoClient mongoClient;

  public ClientSession getSession() {
    return mongoClient.startSession();
  }
}
