/*
 * Runs a caller's function inside a transaction on one session taken from the session factory, and
 * closes that session when finished. The private helper starts a transaction, applies the action
 * and commits. On a bulk write failure it aborts, then recurses on the same session with one fewer
 * retry. It recurses only while every write error is a duplicate key and retries remain.
 */
package mongo_client;

import com.google.inject.Inject;
import com.mongodb.ErrorCategory;
import com.mongodb.Function;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.ClientSession;

import javax.inject.Singleton;

import mongo_client.factory.MongoSessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MongoActionImpl implements MongoAction{
  private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

  @Inject
  MongoSessionFactory sessionFactory;

  @Override
  public <R> R atomicActionInSession(Function<ClientSession, R> action) {
    // Zero retries means exactly one attempt; any failure is rethrown.
    return atomicActionWithRetryInSession(0,action);
  }

  @Override
  public <R> R atomicActionWithRetryInSession(int retries, Function<ClientSession, R> action) {

    ClientSession clientSession = sessionFactory.getSession();
    try{
      return atomicActionWithRetryInSession(clientSession,retries,action);
    }
    finally {
      // Closes once after all attempts, since each retry reuses this same session.
      clientSession.close();
    }
  }

  private <R> R atomicActionWithRetryInSession(ClientSession clientSession, int retries, Function<ClientSession, R> action){
    try {
      clientSession.startTransaction();
      R retVal = action.apply(clientSession);
      clientSession.commitTransaction();
      return retVal;
    }catch (MongoBulkWriteException ex){
      logger.error("atomicActionWithRetryInSession: Transaction Failed. Pending Retry count: {}, error: {}", retries, ex);
      clientSession.abortTransaction();
      // Retry only when every write error is a duplicate key error and retries remain
      if(ex.getWriteErrors().stream().noneMatch(e->e.getCategory() != ErrorCategory.DUPLICATE_KEY) && retries > 0){
        return atomicActionWithRetryInSession(clientSession, retries-1, action);
      }
      throw ex;
    }
    catch (Exception ex){
      logger.error("atomicActionWithRetryInSession: Transaction Failed. Retry exhausted. Error: ", ex);
      throw ex;
    }
  }

}
