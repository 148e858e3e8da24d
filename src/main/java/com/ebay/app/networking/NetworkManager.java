package com.ebay.app.networking;

import android.content.Context;

import java.util.ArrayList;

import org.ebay.apache.http.protocol.BasicHttpContext;
import org.ebay.apache.http.protocol.HttpContext;

/**
 * Front end over one ConnectionQueue: submits requests either synchronously or through the queue,
 * and forwards lookups, cancels, pauses and observer registration to it.
 */
public class NetworkManager {

    private static final int DefaultQueueSize = 5;
    /**
     * Created lazily on the first call and never replaced, so only the first caller's context
     * reaches the shared queue.
     */
    private static NetworkManager sharedInstance = null;
    private ConnectionQueue queue;
    /**
     * One HttpContext is shared by every operation this manager creates, so attributes stored in
     * it carry over between requests.
     */
    private HttpContext httpContext;

    public NetworkManager(Context context, String queueName, int queueSize) {
        queue = new ConnectionQueue(context, queueSize, queueName);
        httpContext = new BasicHttpContext();
    }

    public static NetworkManager sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new NetworkManager(context, "SharedInstance", DefaultQueueSize);
        }
        return sharedInstance;
    }

    // returns the connection queue for this manager
    public ConnectionQueue getQueue() {
        return queue;
    }

    // sets the priority of the queue
    public void setQueuePriority(int priority) {
        queue.setPriority(priority);
    }

    // sends the request to the network synchronously
    public boolean execute(CommonApiBase<?> request, Context context) {

        // The operation runs on the calling thread and is never added to the queue.
        NetworkOperation operation = new NetworkOperation(request, httpContext);

        // record submission time so we know how long it takes for the request to respond
        request.setSubmitTime();

        return operation.execute(context);
    }

    // sends a request to the network asynchronously and returns the result to the receiver's method
    public void addRequest(CommonApiBase<?> request, Object receiver, String method) {

        // create an operation that will be used to send the message to the network asynchronously
        NetworkOperation operation = new NetworkOperation(request, receiver, method, httpContext);

        // Submit time is stamped before queueing, so any wait in the queue counts toward the
        // measured response time.
        request.setSubmitTime();

        // send the message to the queue for processing
        queue.addOperation(operation);
    }

    // sends a network request and specifies the observer that we want to get the
    // callbacks
    public void addRequest(CommonApiBase<?> request, NetworkCallback observer) {
        NetworkOperation operation = new NetworkOperation(request, observer, httpContext);

        request.setSubmitTime();

        // send the message to the queue for processing
        queue.addOperation(operation);
    }

    public void addRequest(CommonApiBase<?> request, String tag, NetworkCallback observer) {
        NetworkOperation operation = new NetworkOperation(request, observer, httpContext);
        // The tag is set before queueing so tag lookups and cancels can find the request from the
        // moment it is queued.
        request.setTag(tag);

        request.setSubmitTime();

        // send the message to the queue for processing
        queue.addOperation(operation);
    }

    // sends a group of requests to the network
    public void addRequestGroup(NetworkRequestGroup requests, String tag) {

        // set the tag for the group of requests
        requests.setTag(tag);

        // send all messages for this group
        requests.sendMessages();
    }

    //
    // FIND OPERATIONS
    // **********************************
    // Allows a user to look in the operation queue for requests by tag.
    //

    public int countAllOperationsForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
        return queue.countAllOperationsForTag(tag, checkClasses, skipInterrupts);
    }

    public int countAllActiveForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
        return queue.countAllActiveForTag(tag, checkClasses, skipInterrupts);
    }

    public int countAllWaitingForTag(String tag, Class<?>[] checkClasses) {
        return queue.countAllWaitingForTag(tag, checkClasses);
    }

    public int countHeldResponsesForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
        return queue.countHeldResponsesForTag(tag, checkClasses, skipInterrupts);
    }

    public int countHeldRequestsForTag(String tag, Class<?>[] checkClasses) {
        return queue.countHeldRequestsForTag(tag, checkClasses);
    }

    public boolean hasActiveRequestsOrHeldResponses(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
        return queue.hasActiveRequestsOrHeldResponses(tag, checkClasses, skipInterrupts);
    }

    public boolean hasWaitingOrHeldRequests(String tag, Class<?>[] checkClasses) {
        return queue.hasWaitingOrHeldRequests(tag, checkClasses);
    }

    public Object[] allOperationsForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
        return queue.allOperationsForTag(tag, checkClasses, skipInterrupts);
    }

    public Object[] allOperationsForId(String id, Class<?>[] checkClasses, boolean skipInterrupts) {
        // Ids and tags share one search: an id is matched exactly like a tag with the same text.
        return queue.allOperationsForTag(id, checkClasses, skipInterrupts);
    }

    public ArrayList<CommonApiBase<?>> activeOperationsForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
        return queue.activeOperationsForTag(tag, checkClasses, skipInterrupts);
    }

    public ArrayList<CommonApiBase<?>> activeOperationsForId(String id, Class<?>[] checkClasses, boolean skipInterrupts) {
        // Same tag search, keyed by the id.
        return queue.activeOperationsForTag(id, checkClasses, skipInterrupts);
    }

    public ArrayList<CommonApiBase<?>> waitingOperationsForTag(String tag, Class<?>[] checkClasses) {
        return queue.waitingOperationsForTag(tag, checkClasses);
    }

    public ArrayList<CommonApiBase<?>> waitingOperationsForId(String id, Class<?>[] checkClasses) {
        // Same tag search, keyed by the id.
        return queue.waitingOperationsForTag(id, checkClasses);
    }

    public ArrayList<CommonApiBase<?>> heldOperationsForTag(String tag, Class<?>[] checkClasses) {
        return queue.heldOperationsForTag(tag, checkClasses);
    }

    public ArrayList<CommonApiBase<?>> heldOperationsForId(String id, Class<?>[] checkClasses) {
        // Same tag search, keyed by the id.
        return queue.heldOperationsForTag(id, checkClasses);
    }

    public ArrayList<CommonApiBase<?>> heldResponsesForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
        return queue.heldResponsesForTag(tag, checkClasses, skipInterrupts);
    }

    public ArrayList<CommonApiBase<?>> heldResponsesForId(String id, Class<?>[] checkClasses, boolean skipInterrupts) {
        // Same tag search, keyed by the id.
        return queue.heldResponsesForTag(id, checkClasses, skipInterrupts);
    }

    //
    // CANCEL REQUESTS
    // **********************************
    // Allows a user to cancel requests.
    //

    public void cancelAllRequests() {
        queue.cancelAllRequests();
    }

    public void cancelRequest(CommonApiBase<?> apiCall) {
        queue.cancelRequest(apiCall);
    }

    public void cancelAllRequestsForReceiver(Object receiver) {
        queue.cancelRequestsForReceiver(receiver);
    }

    public void cancelAllRequestsForTag(String tag) {
        queue.cancelRequestsForTag(tag);
    }

    public void cancelAllRequestsForId(String id) {
        // Cancels through the tag match, so requests whose tag equals this id are cancelled too.
        queue.cancelRequestsForTag(id);
    }

    //
    // PAUSE REQUESTS
    // **********************************
    // The queue can be paused and resumed per tag.
    //

    public void pauseNetwork(String tag) {
        queue.pauseNetwork(tag);
    }

    public void resumeNetwork(String tag, boolean deliverResponses, boolean resubmitQueued, NetworkCallback callback) {
        queue.resumeNetwork(tag, deliverResponses, resubmitQueued, callback);
    }

    public boolean hasHeldOperations(String tag) {
        return queue.hasHeldOperations(tag);
    }

    public boolean hasHeldResponses(String tag) {
        return queue.hasHeldResponses(tag);
    }

    public boolean hasHeldRequests(String tag) {
        return queue.hasHeldRequests(tag);
    }

    //
    // OBSERVERS
    // **********************************
    // Allow for observers to get when any objects with a specific tag gets
    // their requests back
    //

    public void addReceiverObserver(Object receiver, NetworkCallback observer) {
        queue.addObserver(receiver, observer);
    }

    public void addTagObserver(String tag, NetworkCallback observer) {
        queue.addObserver(tag, observer);
    }

    public void addIdObserver(String id, NetworkCallback observer) {
        // Ids register through the same call as tags, so an id and an equal tag share observers.
        queue.addObserver(id, observer);
    }

    public void removeReceiverObserver(NetworkCallback observer) {
        queue.removeReceiverObserver(observer);
    }

    public void removeTagObserver(NetworkCallback observer) {
        queue.removeTagObserver(observer);
    }

    public void removeIdObserver(NetworkCallback observer) {
        // Goes through tag observer removal, since id observers are registered as tags.
        queue.removeTagObserver(observer);
    }

    public void removeAllReceiverObservers(Object receiver) {
        queue.removeAllObservers(receiver);
    }

    public void removeAllTagObservers(String tag) {
        queue.removeAllObservers(tag);
    }

    public void removeAllIdObservers(String id) {
        // Same removal as for a tag with this text.
        queue.removeAllObservers(id);
    }

    public void removeAllObservers() {
        queue.removeAllObservers();
    }

    public void removeAllReceiverObservers() {
        queue.removeAllReceiverObservers();
    }

    public void removeAllTagObservers() {
        queue.removeAllTagObservers();
    }

    public void removeAllIdObservers() {
        // Clears tag observers, which include every id observer.
        queue.removeAllTagObservers();
    }

    //
    // NETWORK CALLS
    // **********************************
    // Various Network accessors
    //

    public boolean networkAvailable(Context context) {
        return NetworkUtils.networkAvailable(context);
    }
}
