/*
 * Declares running a caller's function inside a MongoDB session transaction, with optional
 * retries; Guice binds MongoActionImpl by default.
 */
package mongo_client;

import com.google.inject.ImplementedBy;
import com.mongodb.Function;
import com.mongodb.client.ClientSession;

@ImplementedBy(MongoActionImpl.class)
public interface MongoAction {

  <R>  R atomicActionInSession(final Function<ClientSession, R> action);

  <R> R atomicActionWithRetryInSession(int retries, Function<ClientSession, R> action);
}
