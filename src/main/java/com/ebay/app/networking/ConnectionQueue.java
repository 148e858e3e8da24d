package com.ebay.app.networking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ebay.apache.http.protocol.BasicHttpContext;
import org.ebay.apache.http.protocol.HttpContext;

/** Class to manage a number of queued network requests, allowing only a limited number to run concurrently */
class ConnectionQueue {
	private static final String LOG_TAG = ConnectionQueue.class.getSimpleName();

	/** Context for this queue */
	private Context context;

	/** Max # of threads to run for this queue */
	private int maxThreads;

	/** Descriptive name for this queue */
	private String queueName;
	
	/** Thread priority to use for network tasks */
	private int queuePriority = 5;

	/** List of {@link NetworkOperation}s currently running */
	private ArrayList<NetworkOperation> active = new ArrayList<NetworkOperation>();
	
	/** List of {@link NetworkOperation}s NOT yet running */
	private ArrayList<NetworkOperation> waiting = new ArrayList<NetworkOperation>();

	/** Container class for sets of operations indexed by {@link CommonApiBase#tag} */
	private class HeldOperations {
		/** Held operations that have completed, but the responses are being delayed for some reason */
		public ArrayList<NetworkOperation> responses;

		/** Held operations that have NOT yet been queued/sent */
		public ArrayList<NetworkOperation> queued;
	}

	/** Map of {@link CommonApiBase#tag} to {@link HeldOperations} objects for a given tag */
	private HashMap<String, HeldOperations> heldOperations = new HashMap<String, HeldOperations>();

	/**
	 * Pre-allocated HTTP Contexts available for running requests. One Context is given to each
	 * executing request during processing, then can be re-used for any succeeding execution.
	 */
	private LinkedList<HttpContext> contexts;
	
	/**
	 * Array of objects to be notified about requests for specific receivers.
	 * 
	 * @see {@link #addObserver(Object, NetworkCallback)},
	 * {@link #removeAllObservers(Object)}, {@link #removeObserver(NetworkCallback)}
	 */
	private HashMap<Object, List<NetworkCallback>> receiverObservers;

	/**
	 * Array of objects to be notified about requests with specific tags.
	 * 
	 * @see {@link #addObserver(String, NetworkCallback)},
	 * {@link #removeAllObservers(String)}, {@link #removeObserver(NetworkCallback)}
	 */
	private HashMap<String, List<NetworkCallback>> tagObservers;


	/**
	 * Construct a network connection queue with a given number of threads and a descriptive name
	 * 
	 * @param context - Context to associate with the queue
	 * @param maxThreads - Max number of requests to allow running concurrently, must be positive
	 * @param queueName - Short descriptive name, e.g., "Images", or "Requests"
	 * @throws IllegalArgumentException if maxThreads is <= 0
	 */
	public ConnectionQueue(Context context, int maxThreads, String queueName) throws IllegalArgumentException {
		// Zero threads would leave the context pool empty, and no operation could ever start.
		if (maxThreads <= 0)
			throw new IllegalArgumentException("specify positive number of threads");

		this.context = context;
		this.maxThreads = maxThreads;
		this.queueName = queueName;

		// allocate observer list for receiver callbacks
		receiverObservers = new HashMap<Object, List<NetworkCallback>>();

		// allocate observer list for tag-based callbacks
		tagObservers = new HashMap<String, List<NetworkCallback>>();

		// allocate pool of connection contexts
		contexts = new LinkedList<HttpContext>();
		// Each allowed thread gets its own context, so operations that run at the same time never
		// share one.
		for (int i = 0; i < maxThreads; ++i)
			contexts.add(new BasicHttpContext());
	}


	/** Get the context associated with this network queue. */
	public Context getContext() {
		return context;
	}


	/** Get the name of this network queue. */
	public String getQueueName() {
		return queueName;
	}


	/**
	 * Set the relative priority of threads for this connection queue; values outside 1..10 are ignored.
	 * 
	 * @param priority new thread priority for this connection queue
	 * @see {@link java.lang.Thread#setPriority(int)}
	 */
	public void setPriority(int priority) {
		// Thread.setPriority throws IllegalArgumentException outside 1..10. Out-of-range values
		// are ignored here so they cannot fail later in startNext.
		if (priority >= 1 && priority <= 10)
			queuePriority = priority;
	}


	/** Add a network operation to this queue */
	void addOperation(final NetworkOperation op) {
		synchronized (this) {
			op.queue = this;
			waiting.add(op);
			// A thread starts only when a slot is free. Otherwise the operation waits until a
			// completion calls startNext.
			if (active.size() < maxThreads)
				startNext();
		}
	}


	/** Remove a single operation from the waiting queue and start it */
	private void startNext() {
		if (!waiting.isEmpty()) {
			// Waiting operations start in the order they were added.
			final NetworkOperation op = waiting.remove(0);
			active.add(op);
			// The pool starts with maxThreads contexts and each active operation takes one, so
			// contexts.size() plus active.size() stays equal to maxThreads. Starting an operation
			// with no free slot would make removeLast throw NoSuchElementException.
			op.httpContext = contexts.removeLast();
			final Thread thread = new Thread(op);
			thread.setPriority(queuePriority);
			op.thread = thread;
			// The start time is set just before the thread starts, so it excludes time spent in
			// the waiting list.
			op.api.setStartTime();
			thread.start();
		}
	}


	/**
	 * Remove the current network operation from the queue and start the next non-executing one.
	 * 
	 * @param op - the just-completed network operation.
	 */
	public void didComplete(NetworkOperation op) {
		// Internal callers that already hold the lock use _didComplete directly.
		synchronized (this) {
			_didComplete(op);
		}
	}


	/**
	 * The caller must hold this queue's lock. This returns the operation's HttpContext to the pool
	 * and starts the next waiting operation, so it must run exactly once for each operation that
	 * startNext started.
	 */
	public void _didComplete(NetworkOperation op) {
		op.api.setCompletionTime();
		active.remove(op);
		contexts.add(op.httpContext);
		startNext();
	}


	/** Cancel all pending and active requests for this queue */
	public void cancelAllRequests() {
		synchronized (this) {
			String localTAG = getClass().getSimpleName();
			Log.w(localTAG, "cancelAllRequests: cancelling " + active.size() + " requests");
			// Active operations are only interrupted here. They leave active, and return their
			// contexts, when their own threads complete.
			for (final NetworkOperation op: active) {
				if (op != null) {
					Log.w(localTAG, "cancelAllRequests: interrupt(" + op.api.apiName + "): " + op.api.getURLString());
					op.interrupt();
				}
			}
			Log.d(localTAG, "cancelAllRequests: clear waiting queue (length " + waiting.size() + ")");
			waiting.clear();
			Log.d(localTAG, "cancelAllRequests: clear held operations");
			// Dropping the held entries also ends every pause, so later responses are delivered
			// instead of held.
			heldOperations.clear();
		}
	}


	/**
	 * Cancel a single request for this network queue. If it is active it is marked as interrupted and this
	 * returns immediately; otherwise it is removed from the waiting queue. You may wish to call
	 * {@link Thread#join()} on {@link NetworkOperation#thread} until it completes.
	 * 
	 * @param api - CommonApiBase object to remove, if found
	 * 
	 */
	public void cancelRequest(CommonApiBase<?> api) {
		synchronized (this) {
			String localTAG = getClass().getSimpleName();
			Log.w(localTAG, "cancelRequest( " + api.apiName + "): " + api.getURLString());
			// An active operation is only flagged as interrupted. It stays in active, holding its
			// slot and context, until its thread completes.
			for (final NetworkOperation op: active) {
				if (op != null && op.api == api) {
					Log.w(localTAG, "cancelRequest: interrupt(" + api.apiName + "): " + api.getURLString());
					op.interrupt();
					// The search stops at the first active match, and the waiting list is then not
					// searched.
					return;
				}
			}
			for (Iterator<NetworkOperation> iter = waiting.iterator(); iter.hasNext();) {
				NetworkOperation op = iter.next();
				if (op != null && op.api == api) {
					Log.w(localTAG, "cancelRequest: removeWaiting(" + api.apiName + "): " + api.getURLString());
					iter.remove();
					// Only the first matching waiting entry is removed.
					break;
				}
			}
		}
	}


	/**
	 * Cancel all active requests for this network queue with a given recipient. To avoid message deadlocks, this
	 * marks all matching results as interrupted but returns immediately. You may wish to call {@link Thread#join()}
	 * on any of {@link NetworkOperation#thread} for results until they complete.
	 * 
	 * @param receiver - recipient for the network requests to cancel
	 */
	public void cancelRequestsForReceiver(Object receiver) {
		synchronized (this) {
			String localTAG = getClass().getSimpleName();
			Log.w(localTAG, "cancelRequestsForReceiver: " + receiver);
			for (final NetworkOperation op: active) {
				if (op != null && op.receiver == receiver) {
					Log.w(localTAG, "cancelRequestsForReceiver: interrupt(" + receiver + "): " + op.api.getURLString());
					op.interrupt();
				}
			}
			for (Iterator<NetworkOperation> iter = waiting.iterator(); iter.hasNext();) {
				NetworkOperation op = iter.next();
				if (op != null && op.receiver == receiver) {
					Log.w(localTAG, "cancelRequestsForReceiver: removeWaiting(" + receiver + "): " + op.api.getURLString());
					iter.remove();
				}
			}
		}
	}


	/**
	 * Cancel all active requests for this network queue with a given {@link CommonApiBase#tag}. To avoid message
	 * deadlocks, this marks all matching results as interrupted but returns immediately. You may wish to call
	 * {@link Thread#join()} on any of {@link NetworkOperation#thread} for results until they complete.
	 * 
	 * @param tag - tag value in {@link CommonApiBase#tag}, if set, for this specific network request.
	 */
	public void cancelRequestsForTag(String tag) {
		synchronized (this) {
			String localTAG = getClass().getSimpleName();
			Log.w(localTAG, "cancelRequestsForTag: '" + tag + "'");

			for (final NetworkOperation op: active) {
				// Operations with a null tag are never compared, so they are never cancelled by
				// tag.
				if (op != null && op.api.tag != null && op.api.tag.equals(tag)) {
					Log.w(localTAG, "cancelRequestsForTag: interrupt(" + tag + "): " + op.api.getURLString());
					op.interrupt();
				}
			}

			for (Iterator<NetworkOperation> iter = waiting.iterator(); iter.hasNext();) {
				NetworkOperation op = iter.next();
				if (op != null && op.api.tag != null && op.api.tag.equals(tag)) {
					Log.w(localTAG, "cancelRequestsForTag: removeWaiting(" + tag + "): " + op.api.getURLString());
					iter.remove();
				}
			}

			if (heldOperations.containsKey(tag)) {
				cancelHeldOperationsForTag(tag);
				// Removing the entry ends the pause for this tag.
				heldOperations.remove(tag);
			}
		}
	}


	/**
	 * Drop held responses and held queued operations for a given tag.
	 * @param tag - tag value in {@link CommonApiBase#tag}, if set, for this specific network request
	 */
	private void cancelHeldOperationsForTag(String tag) {
		// This is reached only when the tag has an entry, so get(tag) is not null here.
		ArrayList<NetworkOperation> responses = heldOperations.get(tag).responses;
		if (responses != null) {
			for (Iterator<NetworkOperation> iter = responses.iterator(); iter.hasNext();) {
				NetworkOperation op = iter.next();
				if (op != null && op.api.logActivity())
					Log.d(LOG_TAG, "Cancel Held Delivery: " + op.api.apiName + " redelivery: '" + op.api.getURLString() + "'");
				// Null entries are removed too, so both lists end up empty before the caller drops
				// the map entry.
				iter.remove();
			}
		}

		ArrayList<NetworkOperation> queued = heldOperations.get(tag).queued;
		if (queued != null) {
			for (Iterator<NetworkOperation> iter = queued.iterator(); iter.hasNext();) {
				NetworkOperation op = iter.next();
				if (op != null && op.api.logActivity())
					Log.d(LOG_TAG, "Cancel Held Delivery: " + op.api.apiName + " resubmit: '" + op.api.getURLString() + "'");
				iter.remove();
			}
		}
	}


	/**
	 * Push a {@link NetworkCallback} interface as an observer object to this queue to be notified on matching
	 * responses for the receiver object. Such objects are notified if the requesting receiver matches.
	 * 
	 * @param receiver - identifier for the receiver for this specific network request
	 * @param observer - reference to the object that will receive onSuccess and onError notifications
	 */
	public void addObserver(Object receiver, NetworkCallback observer) {
		synchronized (this) {
			List<NetworkCallback> observerList = receiverObservers.get(receiver);

			if (observerList == null) {
				// use a synchronized List to allow concurrent adds and removes
				observerList = Collections.synchronizedList(new ArrayList<NetworkCallback>());
				// Adding the same observer twice stores it twice, and it is then notified twice
				// for each response.
				observerList.add(observer);
				receiverObservers.put(receiver, observerList);
			} else
				observerList.add(observer);
		}
	}


	/**
	 * Push a {@link NetworkCallback} interface as an observer object to this queue to be notified on matching
	 * responses. Such objects are notified if the {@link CommonApiBase#tag} matches.
	 * 
	 * @param tag - tag value in {@link CommonApiBase#tag} for this specific network request
	 * @param observer - reference to the object that will receive onSuccess and onError notifications
	 */
	public void addObserver(String tag, NetworkCallback observer) {
		synchronized (this) {
			List<NetworkCallback> observerList = tagObservers.get(tag);

			if (observerList == null) {
				// use a synchronized List to allow concurrent adds and removes
				observerList = Collections.synchronizedList(new ArrayList<NetworkCallback>());
				observerList.add(observer);
				tagObservers.put(tag, observerList);
			} else
				observerList.add(observer);
		}
	}


	/**
	 * Remove a observer object from all tag- and receiver-keyed lists in this queue. Use this carefully to avoid
	 * removing interest in future requests as well as in current ones. Call {@link #removeReceiverObserver} or
	 * {@link #removeTagObserver} instead to remove the observer from only one kind of list.
	 * 
	 * @param observer - reference to the object that will receive onSuccess and onError notifications
	 */
	public void removeObserver(NetworkCallback observer) {
		synchronized (this) {
			_removeReceiverObserver(observer);
			_removeTagObserver(observer);
		}
	}


	/**
	 * Remove a specific observer object from the receiver-keyed lists of this queue.
	 * 
	 * @param observer - reference to the object that will receive onSuccess and onError notifications
	 */
	public void removeReceiverObserver(NetworkCallback observer) {
		synchronized (this) {
			_removeReceiverObserver(observer);
		}
	}


	// must be synchronized at calling level; also drops null observers and empty lists
	private void _removeReceiverObserver(NetworkCallback observer) {
		Iterator<Map.Entry<Object, List<NetworkCallback>>> listIter = receiverObservers.entrySet().iterator();
		while (listIter.hasNext()) {
			List<NetworkCallback> observerList = listIter.next().getValue();

			Iterator<NetworkCallback> observerIter = observerList.iterator();
			while (observerIter.hasNext()) {
				NetworkCallback obs = observerIter.next();
				if (obs != null && obs != observer)
					continue;
				observerIter.remove();
			}

			if (observerList.isEmpty())
				listIter.remove();
		}
	}


	/**
	 * Remove a specific observer object from the tag-keyed lists of this queue.
	 * 
	 * @param observer - reference to the object that will receive onSuccess and onError notifications
	 */
	public void removeTagObserver(NetworkCallback observer) {
		synchronized (this) {
			_removeTagObserver(observer);
		}
	}


	// must be synchronized at calling level; also drops null observers and empty lists
	private void _removeTagObserver(NetworkCallback observer) {
		Iterator<Map.Entry<String, List<NetworkCallback>>> listIter = tagObservers.entrySet().iterator();
		while (listIter.hasNext()) {
			List<NetworkCallback> observerList = listIter.next().getValue();

			Iterator<NetworkCallback> observerIter = observerList.iterator();
			while (observerIter.hasNext()) {
				NetworkCallback obs = observerIter.next();
				if (obs != null && obs != observer)
					continue;
				observerIter.remove();
			}

			if (observerList.isEmpty())
				listIter.remove();
		}
	}


	/**
	 * Clear all receiver observers for a specific object.
	 * 
	 * @param receiver - reference to the object that will NOT receive onSuccess and onError notifications
	 */
	public void removeAllObservers(Object receiver) {
		synchronized (this) {
			receiverObservers.remove(receiver);
		}
	}


	/**
	 * Clear all tag observers for a specific tag.
	 * 
	 * @param tag - tag value in {@link CommonApiBase#tag} for this specific network request
	 */
	public void removeAllObservers(String tag) {
	    synchronized (this) {
	        tagObservers.remove(tag);
	    }
	}

	/**
	 * Clear all receiver and tag observers.
	 */
	public void removeAllObservers() {
		synchronized (this) {
			receiverObservers.clear();
			tagObservers.clear();
		}
	}


	/**
	 * Clear all receiver observers.
	 */
	public void removeAllReceiverObservers() {
		synchronized (this) {
			receiverObservers.clear();
		}
	}


	/**
	 * Clear all tag observers.
	 */
	public void removeAllTagObservers() {
		synchronized (this) {
			tagObservers.clear();
		}
	}


	/**
	 * Notify the observers registered for the receiver and for the {@link CommonApiBase#tag} that a response has
	 * completed. Observers get onError if the API response has an error or was interrupted, onSuccess otherwise.
	 * 
	 * @param api - CommonApiBase object describing a completed HTTP network response
	 * @param defaultReceiver - receiver whose observers are notified, if not null
	 */
	public void notify(CommonApiBase<?> api, Object defaultReceiver) {
		synchronized (this) {
			_notify(api, defaultReceiver);
		}
	}


	// private no sync wrapper for internal use, wrapped in public notify method above
	void _notify(CommonApiBase<?> api, Object defaultReceiver) {
		notifyReceiverObservers(api, defaultReceiver);
		notifyTagObservers(api);
	}


	/**
	 * Observers are called synchronously on the calling thread, in the order they were added.
	 */
	private void notifyReceiverObservers(CommonApiBase<?> api, Object receiver) {
		if (receiver == null) {
			return;
		}

		List<NetworkCallback> observers = receiverObservers.get(receiver);
		if (observers != null) {
			Iterator<NetworkCallback> iter = observers.iterator();
			while (iter.hasNext()) {
				NetworkCallback observer = iter.next();
				if (observer != null) {
					Log.d(LOG_TAG, "notifyReceiverObservers: " + api.apiName + " notifies " + observer);
					// An interrupted request is reported as an error even when its response
					// carried no error.
					if (api.hasError() || api.interrupted)
						observer.onError(api);
					else
						observer.onSuccess(api);
				}
			}
		}
	}


	private void notifyTagObservers(CommonApiBase<?> api) {
		if (api.tag == null) {
			return;
		}

		List<NetworkCallback> observers = tagObservers.get(api.tag);
		if (observers != null) {
			Iterator<NetworkCallback> iter = observers.iterator();
			while (iter.hasNext()) {
				NetworkCallback observer = iter.next();
				if (observer != null) {
					Log.d(LOG_TAG, "notifyTagObservers: " + api.apiName + " notifies " + observer);
					if (api.hasError() || api.interrupted)
						observer.onError(api);
					else
						observer.onSuccess(api);
				}
			}
		}
	}


	/**
	 * Put a set of requests on hold until they are manually resumed. Waiting requests with this tag are moved
	 * aside, and responses passed to {@link #shouldHoldResponses} are saved until a call to {@link #resumeNetwork}.
	 * Any holds already in place for this tag are replaced.
	 * 
	 * @param tag - descriptive tag to associate with this set of network requests
	 */
	public void pauseNetwork(String tag) {
		synchronized (this) {
			Log.d(LOG_TAG, "pausing network operations for tag '" + tag + "'");
			// put replaces any earlier hold for this tag, so that hold's held responses and queued
			// operations are dropped, not requeued.
			HeldOperations held = new HeldOperations();
			heldOperations.put(tag, held);

			ArrayList<NetworkOperation> queued = null;
			int queuedCount = 0;
			// Only waiting operations are moved aside. Active ones keep running, and their
			// responses are held later through shouldHoldResponses.
			for (Iterator<NetworkOperation> iter = waiting.iterator(); iter.hasNext(); ) {
				NetworkOperation op = iter.next();
				if (op != null && op.api.tag != null && op.api.tag.equals(tag)) {
					if (queued == null)
						queued = new ArrayList<NetworkOperation>();
					queued.add(op);
					iter.remove();
					++queuedCount;
				}
			}
			// This stays null when nothing was waiting for this tag, so readers of queued must
			// accept null.
			held.queued = queued;
			Log.d(LOG_TAG, "pausing " + queuedCount + " waiting operations for tag '" + tag + "'");
		}
	}


	/**
	 * Deliver any held responses for a given tag and re-start any queued operations in the set. Queued
	 * operations will have their receivers reset to null and will be started if resubmitQueued is set.
	 * 
	 * @param tag - tag associated with this set of delayed network requests
	 * @param deliverResponses - true for previously held responses to be delivered, false for their dismissal
	 * @param resubmitQueued - true if previously queued network operations should now run, false if suppressed
	 * @param callback - because references to the original receiver are not preserved, pass in one here so
	 * you can manage the process of updating a UI with the delivered responses. If resubmitting queued operations,
	 * the new operations will use this callback.
	 */
	public void resumeNetwork(String tag, boolean deliverResponses, boolean resubmitQueued, NetworkCallback callback) {
		synchronized (this) {
			Log.d(LOG_TAG, "resuming network operations for tag '" + tag + "'");
			// Resuming a tag that is not paused does nothing.
			if (heldOperations.containsKey(tag)) {
				ArrayList<NetworkOperation> responses = heldOperations.get(tag).responses;
				if (deliverResponses && responses != null) {
					Log.d(LOG_TAG, "Held Delivery: found " + responses.size() + " operations for redelivery");
					int deliveryCount = 0;
					for (Iterator<NetworkOperation> iter = responses.iterator(); iter.hasNext();) {
						NetworkOperation op = iter.next();
						if (op != null) {
							if (op.api.logActivity())
								Log.d(LOG_TAG, "Held Delivery: " + op.api.apiName + " redelivery: '" + op.api.getURLString() + "'");

							// Operations with both a receiver and a method name are delivered by
							// reflection. They get onError when the call failed or was
							// interrupted, and the named method otherwise.
							if (op.receiver != null && op.methodName != null) {
								// Any exception from the reflective call is swallowed, so one
								// failing receiver does not stop delivery of the remaining held
								// responses.
								try {
									Object[] args = new Object[1];
									args[0] = op.api;

									if (op.api.hasError() || op.api.interrupted)
										NetworkUtils.executeCallback(op, op.receiver, "onError", args, new Class<?>[] { op.api.getClass() }, null);
									else
										NetworkUtils.executeCallback(op, op.receiver, op.methodName, args, new Class<?>[] { op.api.getClass() }, null);
								}
								catch (Exception e) {
								}
							} else if (callback != null) {
								if (op.api.hasError())
									callback.onError(op.api);
								else 
									callback.onSuccess(op.api);
							}

							// always send to anyone waiting for tag updates
							notifyTagObservers(op.api);
							++deliveryCount;
						}
						iter.remove();
					}
					Log.d(LOG_TAG, "Held Delivery: redelivered " + deliveryCount + " replies for tag '" + tag + "'");
				}
				// Responses are discarded here even when deliverResponses is false, so a dismissed
				// response is never delivered later.
				heldOperations.get(tag).responses = null;

				ArrayList<NetworkOperation> queued = heldOperations.get(tag).queued;
				if (resubmitQueued && queued != null) {
					Log.d(LOG_TAG, "Held Delivery: found " + queued.size() + " operations for resubmit");
					int resubmitCount = 0;
					for (Iterator<NetworkOperation> iter = queued.iterator(); iter.hasNext();) {
						NetworkOperation op = iter.next();
						if (op != null) {
							if (op.api.logActivity())
								Log.d(LOG_TAG, "Held Delivery: " + op.api.apiName + " resubmit: '" + op.api.getURLString() + "'");
							// The original receiver and method are dropped, so the resubmitted
							// operation reports only to the supplied callback.
							op.receiver = null;
							op.methodName = null;
							op.callback = callback;
							// addOperation takes this same lock again, which Java monitors allow.
							// Resubmitted operations go to the back of the waiting list and start
							// as slots free up.
							addOperation(op);
							++resubmitCount;
						}
						iter.remove();
					}
					Log.d(LOG_TAG, "Held Delivery: resubmitted " + resubmitCount + " requests for tag '" + tag + "'");
				}
				heldOperations.get(tag).queued = null;
				// Removing the entry ends the pause, so later responses for this tag are delivered
				// normally instead of held.
				heldOperations.remove(tag);
			}
		}
	}


	/** Return network requests being held for later launch with this tag */
	public ArrayList<NetworkOperation> heldOperations(String tag) {
		synchronized (this) {
			return _heldOperations(tag);
		}
	}


	/**
	 * This returns the live queued list, not a copy. It may return null when the tag was paused
	 * with nothing waiting. A tag that is not paused yields a new empty list.
	 */
	private ArrayList<NetworkOperation> _heldOperations(String tag) {
		if (!heldOperations.containsKey(tag))
			return new ArrayList<NetworkOperation>();
		else
			return heldOperations.get(tag).queued;
	}


	/** Indicate if network responses or requests are being held with this tag */
	public boolean hasHeldOperations(String tag) {
		synchronized (this) {
			return _hasHeldResponses(tag) || _hasHeldRequests(tag);
		}
	}


	/** Return held responses that would be delivered with a {@link #resumeNetwork} call */
	public ArrayList<NetworkOperation> heldResponses(String tag) {
		synchronized (this) {
			return _heldResponses(tag);
		}
	}


	/**
	 * This returns the live responses list, not a copy. It returns null while the tag is paused
	 * and no response has been held yet. A tag that is not paused yields a new empty list.
	 */
	private ArrayList<NetworkOperation> _heldResponses(String tag) {
		if (!heldOperations.containsKey(tag))
			return new ArrayList<NetworkOperation>();
		else
			return heldOperations.get(tag).responses;
	}


	/** Indicate if network responses are being held for later delivery */
	public boolean hasHeldResponses(String tag) {
		synchronized (this) {
			return _hasHeldResponses(tag);
		}
	}


	private boolean _hasHeldResponses(String tag) {
		boolean hasResponses = false;
		if (heldOperations.containsKey(tag)) {
			ArrayList<NetworkOperation> responses = heldOperations.get(tag).responses;
			// An empty list counts as no held responses, the same as null.
			if (responses != null && responses.size() > 0)
				hasResponses = true;
		}
		return hasResponses;
	}


	/** Indicate if any network operations are being queued for later launch with this tag */
	public boolean hasHeldRequests(String tag) {
		synchronized (this) {
			return _hasHeldRequests(tag);
		}
	}


	private boolean _hasHeldRequests(String tag) {
		boolean hasRequests = false;
		if (heldOperations.containsKey(tag)) {
			ArrayList<NetworkOperation> queued = heldOperations.get(tag).queued;
			if (queued != null && queued.size() > 0)
				hasRequests = true;
		}
		return hasRequests;
	}


	/** Save a network response for re-delivery after delayed processing */
	public boolean shouldHoldResponses(NetworkOperation op) {
		synchronized (this) {
			return _shouldHoldResponses(op);
		}
	}


	/**
	 * The caller must hold this queue's lock. A response is held only while its tag is paused. The
	 * operation then counts as completed at once, which frees its thread slot and context, while
	 * the response waits in the held list for resumeNetwork.
	 */
	boolean _shouldHoldResponses(NetworkOperation op) {
		boolean held = false;

		if (op != null) {
			CommonApiBase<?> api = op.api;
			String tag = api.tag;

			if (tag != null && heldOperations.containsKey(tag)) {
				if (heldOperations.get(tag).responses == null)
					heldOperations.get(tag).responses = new ArrayList<NetworkOperation>();
				heldOperations.get(tag).responses.add(op);
				if (op.api.logActivity())
					Log.w(LOG_TAG, "Held Delivery: " + api.apiName + " holding(" + tag + "): '" + api.getURLString() + "'");
				_didComplete(op);
				held = true;
			}
		}
		return held;
	}


	/**
	 * Utility to transfer a queue of {@link NetworkOperation}s to an array list of {@link CommonApiBase} elements.
	 * An optional list of classes may be used to find only specific subclasses that are of interest in the list.
	 * 
	 * @param queue - NetworkOperation queue to process
	 * @param tag - tag to use to pick out subset of messages
	 * @param checkClasses - array of {@link CommonApiBase} subclass elements to find, if desired
	 * @param skipInterrupts - if true, {@link NetworkOperation}s that have been canceled are ignored
	 * @return array of {@link CommonApiBase} elements found (or all, if checkClasses is null)
	 */
	private ArrayList<CommonApiBase<?>> queueToArrayList(ArrayList<NetworkOperation> queue, String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		ArrayList<CommonApiBase<?>> result = new ArrayList<CommonApiBase<?>>();

		// A null queue, as returned for a paused tag with nothing held, yields an empty list.
		if (queue != null) {
			for (NetworkOperation op: queue) {
				if (op == null)
					continue;

				Log.d(getClass().getSimpleName(), "queueToArrayList(" + tag + "): " + op.api.apiName + "(" + op.api.tag + ")");
				// A null tag selects every operation, whatever its tag.
				if (tag == null || (tag != null && op.api.tag != null && op.api.tag.equals(tag))) {
					boolean matches = (checkClasses == null);
					if (checkClasses != null) { 
						for (Class<?> cc: checkClasses)
							if (cc.isInstance(op.api)) {
								matches = true;
								break;
							}
					}
					if (matches) {
						// Interrupted operations are left out only when skipInterrupts is set.
						if (skipInterrupts) {
							if (!op.api.interrupted) {
								Log.d(getClass().getSimpleName(), "queueToArrayList(" + tag + "): adding " + op.api.apiName + " to result");
								result.add(op.api);
							}
						}
						else {
							Log.d(getClass().getSimpleName(), "queueToArrayList(" + tag + "): adding " + op.api.apiName + " to result");
							result.add(op.api);
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Return an Object array containing 4 {@link ArrayList}s of {@link CommonApiBase} operations associated
	 * with this tag, taken from the active, waiting, and held queues for this tag
	 * <ol>
	 * <li>an array list of active {@link CommonApiBase}s associated with this tag
	 * <li>an array list of waiting {@link CommonApiBase}s associated with this tag
	 * <li>an array list of held {@link CommonApiBase}s associated with this tag
	 * <li>an array list of held response {@link CommonApiBase}s associated with this tag
	 * </ol>
	 * 
	 * @param tag - {@link CommonApiBase#tag} value to use as a selection predicate
	 * @param checkClasses - {@link CommonApiBase} subclasses to select as a predicate, if desired
	 * @param skipInterrupts - if true, will ignore any {@link NetworkOperation}s that have been canceled
	 * @return an array of the 4 array lists of {@link CommonApiBase} operations associated with this tag
	 * 
	 */
	private Object[] _allOperationsForTag(final String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		ArrayList<CommonApiBase<?>> activeOperations = queueToArrayList(active, tag, checkClasses, skipInterrupts);

		// Waiting operations and held responses ignore skipInterrupts and are always listed in
		// full.
		ArrayList<CommonApiBase<?>> waitingOperations = queueToArrayList(waiting, tag, checkClasses, false);

		ArrayList<CommonApiBase<?>> heldOperations = queueToArrayList(_heldOperations(tag), tag, checkClasses, skipInterrupts);

		ArrayList<CommonApiBase<?>> heldResponses = queueToArrayList(_heldResponses(tag), tag, checkClasses, false);

		// Callers read this array by position, so the order of the four lists must not change.
		Object[] result = {
			activeOperations,	// 0
			waitingOperations,	// 1
			heldOperations,		// 2
			heldResponses		// 3
		};

		return result;
	}


	/**
	 * The four lists come back in the order built by _allOperationsForTag.
	 */
	public Object[] allOperationsForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		synchronized (this) {
			Object[] result = _allOperationsForTag(tag, checkClasses, skipInterrupts);
			return result;
		}
	}


	public ArrayList<CommonApiBase<?>> activeOperationsForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		synchronized (this) {
			return queueToArrayList(active, tag, checkClasses, skipInterrupts);
		}
	}


	public ArrayList<CommonApiBase<?>> waitingOperationsForTag(String tag, Class<?>[] checkClasses) {
		synchronized (this) {
			return queueToArrayList(waiting, tag, checkClasses, false);
		}
	}


	public ArrayList<CommonApiBase<?>> heldOperationsForTag(String tag, Class<?>[] checkClasses) {
		synchronized (this) {
			return queueToArrayList(_heldOperations(tag), tag, checkClasses, false);
		}
	}


	public ArrayList<CommonApiBase<?>> heldResponsesForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		synchronized (this) {
			return queueToArrayList(_heldResponses(tag), tag, checkClasses, skipInterrupts);
		}
	}


	/**
	 * Count operations associated with this tag, in no particular order
	 * 
	 * @param tag
	 */
	public int countAllOperationsForTag(String tag) {
		return countAllOperationsForTag(tag, null, false);
	}


	/**
	 * Count operations of a certain type associated with this tag, in no particular order
	 * 
	 * @param tag
	 * @param checkClasses - array of {@link CommonApiBase} subclass elements to find, if desired
	 */
	public int countAllOperationsForTag(String tag, Class<?>[] checkClasses) {
		return countAllOperationsForTag(tag, checkClasses, false);
	}


	/**
	 * Count operations of a certain type associated with this tag, in no particular order
	 * 
	 * @param tag
	 * @param checkClasses - array of {@link CommonApiBase} subclass elements to find, if desired
	 * @param skipInterrupts - if true, {@link NetworkOperation}s that have been canceled are ignored
	 */
	public int countAllOperationsForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		synchronized (this) {
			Object[] result = _allOperationsForTag(tag, checkClasses, skipInterrupts);
			int activeCount = ((ArrayList<?>)result[0]).size();
			int waitingCount = ((ArrayList<?>)result[1]).size();
			int heldResponsesCount = ((ArrayList<?>)result[2]).size();
			int heldRequestsCount = ((ArrayList<?>)result[3]).size();
			return activeCount + waitingCount + heldResponsesCount + heldRequestsCount;
		}
	}


	public int countAllActiveForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		// Each count method takes the lock on its own, so counts from separate calls can reflect
		// different moments.
		ArrayList<CommonApiBase<?>> result = activeOperationsForTag(tag, checkClasses, skipInterrupts);
		return result.size();
	}
	
	
	public int countAllWaitingForTag(String tag, Class<?>[] checkClasses) {
		ArrayList<CommonApiBase<?>> result = waitingOperationsForTag(tag, checkClasses);
		return result.size();
	}
	

	public int countHeldResponsesForTag(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		ArrayList<CommonApiBase<?>> result = heldResponsesForTag(tag, checkClasses, skipInterrupts);
		return result.size();
	}


	public int countHeldRequestsForTag(String tag, Class<?>[] checkClasses) {
		ArrayList<CommonApiBase<?>> result = heldOperationsForTag(tag, checkClasses);
		return result.size();
	}


	/**
	 * Check for current or delayed network transactions that are likely to result in user-visible results
	 * 
	 * @param tag - short tag key to find all associated active and held sessions
	 * @param checkClasses - one or more classes (NB: as Class<?>) corresponding to subclasses of {@link CommonApiBase}
	 * @param skipInterrupts - if true, operations that have been canceled are ignored
	 * @return true if network operations are active or held with this tag
	 */
	public boolean hasActiveRequestsOrHeldResponses(String tag, Class<?>[] checkClasses, boolean skipInterrupts) {
		synchronized (this) {
			Object[] result = _allOperationsForTag(tag, checkClasses, skipInterrupts);
			int activeCount = ((ArrayList<?>)result[0]).size();
			int heldResponsesCount = ((ArrayList<?>)result[3]).size();
			Log.i(getClass().getSimpleName(), "active " + activeCount + " held " + heldResponsesCount);
			boolean stillRunning = (activeCount + heldResponsesCount) > 0;
			return stillRunning;
		}
	}
	
	
	/**
	 * Check for delayed network requests that are likely to result in user-visible results when they execute
	 * 
	 * @param tag - short tag key to find all associated active and held sessions
	 * @param checkClasses - one or more classes (NB: as Class<?>) corresponding to subclasses of {@link CommonApiBase}
	 * @return true if network requests are not sent or have been held for a later time
	 */
	public boolean hasWaitingOrHeldRequests(String tag, Class<?>[] checkClasses) {
		synchronized (this) {
			Object[] result = _allOperationsForTag(tag, checkClasses, false);
			int waitingCount = ((ArrayList<?>)result[1]).size();
			int heldRequestsCount = ((ArrayList<?>)result[2]).size();
			boolean stillRunning = (waitingCount + heldRequestsCount) > 0;
			return stillRunning;
		}
	}


}
