/*
 * Runs every object-store operation of a manager on one worker thread per database file. Query,
 * create, update and delete calls wrap their arguments in a request, and queueWork appends it to
 * the worker's queue, blocks until the worker marks it done, then rethrows any error recorded on
 * it. The worker thread takes one ODB handle for its whole life and executes requests in arrival
 * order. On exit it returns the handle, fails any still-queued requests and stops accepting new
 * ones. Workers are shared through a static map keyed by file name, with a client set: the first
 * start launches the thread, and the last stop sends a terminate request and waits for the thread
 * to finish. Query and create give each entity its ODB object id in payload and a shared token as
 * listener, which update and delete depend on.
 */
package com.velledex.common.objectstore;

import com.velledex.common.storage.base.StorageEntity;
import com.velledex.common.storage.base.StorageException;
import com.velledex.core.Diagnostics;
import com.velledex.q.error.LoadException;
import com.velledex.q.error.WrappedException;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBRuntimeException;
import org.neodatis.odb.OID;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.IQuery;

abstract class SerialObjectManager<T extends StorageEntity> extends BaseObjectManager<T> {

	/**
	 * Marker set as listener on every entity the worker stores or returns from a query; update and
	 * delete cast listener back to ODBObject and call it.
	 */
	private static final ODBObject ENTITY_TOKEN = new ODBObject();
	// One worker per database file, shared by all managers using that file.
	private static Map<String, OdbWorker> g_workers = new HashMap<String, OdbWorker>();

	/**
	 * Synchronized on the class so two managers on the same file cannot each create a worker;
	 * entries are never removed, so a stopped worker is later restarted by startWorker.
	 */
	private synchronized static OdbWorker getWorker(ODBManager mgr) {
		String key = mgr.getFileName();
		OdbWorker rv = g_workers.get(key);
		if (rv == null) {
			rv = new OdbWorker(mgr);
			g_workers.put(key, rv);
		}
		return rv;
	}

	private final transient OdbWorker _worker;

	protected SerialObjectManager(Class<T> objType, String indexFldName, ODBManager mgr) {
		super(objType, indexFldName, mgr);
		_worker = getWorker(mgr);
	}
	
	@Override
	public void start() {
		// Registers this manager as a client of the shared worker and blocks until its thread is
		// accepting requests.
		_worker.startWorker(getMyName(), _odbMgr);
		super.start();
	}
	
	@Override
	public synchronized void stop() {
		super.stop();
		// The worker's thread ends only if this was its last client.
		_worker.stopWorker(getMyName());
	}

	@SuppressWarnings("unchecked")
	@Override
	public T[] getAll() throws StorageException {
		return getAll(null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T[] getAll(ObjectManagerMatcher<T> matcher) throws StorageException {
		// A null matcher gives a null query, which the worker answers with every stored object of
		// _objType.
		IQuery query = matcher != null ? createQuery(matcher) : null;
		OdbRequest req = new OdbRequest(OdbRequest.RequestType.QUERY, _objType, query);

		try {
			_worker.queueWork(req);
		} catch (InterruptedException ignore) {
			throw new IllegalStateException("Unexpectedly interrupted", ignore);
		} catch (LoadException ignore) {
		}

		// The worker fills _outObjects before marking the request done under the request's lock,
		// which queueWork waits on, so the array is visible here.
		return (T[])req._outObjects;
	}

	public T getFirst() throws StorageException, WrappedException {
		return getFirst(null);
	}

	@Override
	public T getFirst(ObjectManagerMatcher<T> matcher) throws StorageException, WrappedException {
		// With several matches the first in store order is returned and the rest are only logged.
		T[] rv = getAll(matcher);
		if (rv.length == 0) {
			throw new WrappedException("No objects found for matcher: " + matcher);
		}

		if (rv.length > 1) {
			LOGGER.debug("Ambiguous results: " + Arrays.toString(rv));
		}
		return rv[0];
	}

	@Override
	public void createObject(T obj) throws StorageException, LoadException {
		OdbRequest req = new OdbRequest(OdbRequest.RequestType.CREATE, _objType, obj);
		try {
			_worker.queueWork(req);
			// Reached only after queueWork returns; a duplicate key comes back from queueWork as
			// LoadException, so no create event fires for it.
			fireCreateEvent(obj);
		} catch (InterruptedException ignore) {
			throw new IllegalStateException("Unexpectedly interrupted", ignore);
		}
	}

	@Override
	public void deleteObject(T obj) throws StorageException, WrappedException {
		OdbRequest req = new OdbRequest(OdbRequest.RequestType.DELETE, _objType, obj);
		try {
			_worker.queueWork(req);
			fireDeleteEvent(obj);
		} catch (InterruptedException ignore) {
			throw new IllegalStateException("Unexpectedly interrupted", ignore);
		} catch (LoadException ignore) {
		}
	}

	@Override
	public void updateObject(T obj) throws StorageException, WrappedException {
		OdbRequest req = new OdbRequest(OdbRequest.RequestType.UPDATE, _objType, obj);
		try {
			_worker.queueWork(req);
			fireUpdateEvent(obj);
		} catch (InterruptedException ignore) {
			throw new IllegalStateException("Unexpectedly interrupted", ignore);
		} catch (LoadException ignore) {
		}
	}

	/**
	 * Owns a FIFO queue whose lock also guards _isAccepting for producers, while this object's own
	 * monitor signals thread start and stop to startWorker and stopWorker.
	 */
	static final class OdbWorker implements Runnable {

		private ODBManager _odbMgr;

		private LinkedList<OdbRequest> _requests = new LinkedList<OdbRequest>();
		private boolean _isAccepting = false;
		private Set<String> _clients = new HashSet<String>();
		/**
		 * Debug-only map from ODB object id to the stack trace of the last caller whose request
		 * finished, used to report both sides of a racing update.
		 */
		private Map<Long, Exception> _lastCallers = new HashMap<Long, Exception>();

		OdbWorker(ODBManager odbMgr) {
			_odbMgr = odbMgr;
		}

		@Override
		public final void run() {
			// Set under this object's lock so startWorker, waiting on it, wakes.
			synchronized (this) {
				_isAccepting = true;
				notifyAll();
			}

			ODB odb = _odbMgr.getHandle();

			try {
				// Requests are executed one at a time on this thread until a TERMINATE request arrives.
				synchronized (_requests) {
					while (true) {
						try {
							while (_requests.size() == 0) {
								_requests.wait();
							}
						} catch (InterruptedException ignore) {
							AbstractLocalObjectServer.LOGGER.error("Interrupted, ignoring", ignore);
						}

						OdbRequest req = _requests.removeFirst();
						try {
							switch (req._reqType) {
							case QUERY:
								req._outObjects = query(odb, req._objType, req._query);
								break;
							case CREATE:
								create(odb, req._object);
								break;
							case UPDATE:
								update(odb, req._object);
								break;
							case DELETE:
								delete(odb, req._object);
								break;
							case TERMINATE:
								// Leaves the loop as IllegalThreadStateException, caught below and
								// logged as a warning; the inner finally still marks the terminate
								// request done first.
								throw new IllegalThreadStateException("Termination requested");
							default:
								req._error = new UnsupportedOperationException("Unexpected request: " + req._reqType);
								break;
							}
						} catch (ODBRuntimeException ex) {
							// Every ODB error stays with the request; errors that need a restart
							// also end the thread, other ones let it continue.
							req._error = new StorageException("ODB error: " + "req=" + req._reqType + " type=" + req._objType + " obj=" + req._object + " detail=" + ex.getMessage());
							if (ODBManager.OdbError.isRestartNeeded(ex)) {
								throw new IllegalStateException(ex);
							}
						} catch (ConcurrentModificationException ex) {
							// These errors stay on the request for queueWork to rethrow in the
							// caller's thread, and the loop continues.
							req._error = ex;
						} catch (LoadException ex) {
							req._error = ex;
						} catch (WrappedException ex) {
							req._error = ex;
						} catch (NullPointerException ex) {
							req._error = new StorageException("ODB error: " + "req=" + req._reqType + " type=" + req._objType + " obj=" + req._object + " detail=" + ex);
						} finally {
							// Done flag and notify under the request's lock match the wait in
							// queueWork, so the result or error set above is visible to the
							// caller.
							synchronized (req) {
								req._isDone = true;
								req.notifyAll();
							}
						}
					}
				}
			} catch (IllegalThreadStateException ex) {
				AbstractLocalObjectServer.LOGGER.warn(ex.getMessage() + ": thread=" + Thread.currentThread().getName());
			} catch (RuntimeException ex) {
				AbstractLocalObjectServer.LOGGER.error("Unexpected error: " + Thread.currentThread().getName(), ex);
			} catch (Throwable ex) {
				AbstractLocalObjectServer.LOGGER.error("Unexpected fatal error: " + Thread.currentThread().getName(), ex);
			} finally {
				_odbMgr.putHandle(odb);
				// Cleared under the queue's lock before the queue is drained, so new requests are
				// refused instead of being queued with no one to run them. The drain does not wait
				// for this worker's lock, which stopWorker holds while its request waits.
				synchronized (_requests) {
					_isAccepting = false;
					Iterator<OdbRequest> reqIter = _requests.iterator();
					while (reqIter.hasNext()) {
						OdbRequest req = reqIter.next();
						// Requests left in the queue are woken as done with an error, as the
						// worker never ran them.
						synchronized (req) {
							req._error = new StorageException("ODB worker stopped: " + "req=" + req._reqType + " type=" + req._objType + " obj=" + req._object);
							req._isDone = true;
							req.notifyAll();
							reqIter.remove();
						}
					}
				}

				// Wakes stopWorker, which waits on this object until _isAccepting is false.
				synchronized (this) {
					_isAccepting = false;
					notifyAll();
				}

				AbstractLocalObjectServer.LOGGER.warn("Exiting: " + Thread.currentThread().getName());
			}
		}

		@SuppressWarnings("unchecked")
		private StorageEntity[] query(ODB odb, Class<? extends StorageEntity> objClazz, IQuery query) {
			Objects<StorageEntity> objects;
			if (query == null) {
				objects = odb.getObjects(objClazz);
			} else {
				objects = odb.getObjects(query);
			}

			for (StorageEntity cur : objects) {
				OID oid = odb.getObjectId(cur);
				if (oid == null) {
					AbstractLocalObjectServer.LOGGER.error("No OID for object: " + cur);
				}
				cur.listener = ENTITY_TOKEN;
				if (cur.payload == null || !cur.payload.equals(oid)) {
					cur.payload = oid;
				}
			}

			AbstractLocalObjectServer.LOGGER.trace("ODB query: " + (objects.size() > 0 ? objects.getFirst() : "null"));
			// Array created with runtime type objClazz so the caller's cast to T[] holds.
			return objects.toArray(( StorageEntity[]) Array.newInstance(objClazz,objects.size()));
		}

		public final void create(ODB odb, StorageEntity req_obj) throws LoadException {
			AbstractLocalObjectServer.LOGGER.debug("ODB create: " + req_obj);
			
			// Debug-only probe: any ODB error from getObjectId other than NOT_FOUND aborts the
			// create before storing.
			if (Diagnostics.isDebugEnabled()) {
				try {
					odb.getObjectId(req_obj);
				} catch (ODBRuntimeException ex) {
					if (!ODBManager.OdbError.NOT_FOUND.isMatch(ex)) {
						throw ex;
					}
				}
			}

			try {
				// The OID returned by store is kept in payload, which later updates and deletes
				// look the object up by.
				req_obj.payload = odb.store(req_obj);
				req_obj.listener = ENTITY_TOKEN;
				ENTITY_TOKEN.store(odb, req_obj);
			} catch (ODBRuntimeException ex) {
				if (ODBManager.OdbError.DUPLICATE_KEY.isMatch(ex)) {
					throw new LoadException("Object already exists: " + req_obj);
				}
				throw ex;
			}

		}

		public final void delete(ODB odb, StorageEntity req_obj) throws WrappedException {
			AbstractLocalObjectServer.LOGGER.debug("ODB delete: " + "oid=" + req_obj.payload + " obj=" + req_obj);
			// If no object has this id, the WrappedException is recorded on the request and
			// surfaces from queueWork wrapped in an IllegalStateException.
			Object found = odb.getObjectFromId((OID)req_obj.payload);
			if (found == null) {
				throw new WrappedException("Object not found: " + req_obj);
			}
			ODBObject mgr = (ODBObject)req_obj.listener;
			mgr.delete(odb, req_obj);
		}

		public final void update(ODB odb, StorageEntity req_obj) throws WrappedException {
			AbstractLocalObjectServer.LOGGER.debug("ODB update: " + "oid=" + req_obj.payload + " obj=" + req_obj);
			StorageEntity found = (StorageEntity)odb.getObjectFromId((OID)req_obj.payload);
			if (found == null) {
				throw new WrappedException("Object not found: " + req_obj);
			}
			ODBObject mgr = (ODBObject)req_obj.listener;
			// When the caller's instance differs from the one ODB holds for the id, its state is
			// copied onto the stored instance through the token before storing; the same instance
			// is stored directly.
			if (found != req_obj) {
				mgr.update(req_obj, found);
			} else {
				AbstractLocalObjectServer.LOGGER.trace("Same object: " + req_obj);
			}
			mgr.store(odb, found);
		}

		public final void startWorker(String requestor, ODBManager odbMgr) {
			synchronized (this) {
				_clients.add(requestor);
				if (_clients.size() == 1) {
					// Only the first client starts the thread, on the store it has open (a stopped
					// worker's one may be closed); later ones just wait for it to be accepting.
					_odbMgr = odbMgr;
					new Thread(this, getClass().getSimpleName() + System.identityHashCode(this)).start();
				}
				synchronized (this) {
					// Waits in 30-second slices until run sets the flag; wait releases this
					// monitor even though it is held twice, so run can acquire it.
					while (!_isAccepting) {
						try {
							wait(30000L);
						} catch (InterruptedException ex) {
							throw new IllegalStateException("Interrupted waiting for worker to start.");
						}
					}
				}
			}
		}

		public final boolean stopWorker(String requestor) {
			synchronized (this) {
				_clients.remove(requestor);
				// Other managers still use the worker, so it keeps running and false is returned.
				if (_clients.size() != 0) {
					return false;
				}

				try {
					// If the worker has already stopped, queueWork throws
					// IllegalThreadStateException, which is ignored here; other runtime exceptions
					// propagate.
					queueWork(new OdbRequest(OdbRequest.RequestType.TERMINATE, (Class<? extends StorageEntity>)null, (IQuery)null));
				} catch (RuntimeException ignore) {
					if (!(ignore instanceof IllegalThreadStateException)) {
						throw ignore;
					}
				} catch (Exception ignore) {
				}

				synchronized (this) {
					// Waits until run's exit path clears _isAccepting and notifies.
					while (_isAccepting) {
						try {
							wait(30000L);
						} catch (InterruptedException ex) {
							throw new IllegalStateException("Interrupted waiting for worker to stop.");
						}
					}
				}
			}
			return true;
		}

		public final void queueWork(OdbRequest req) throws InterruptedException, StorageException, LoadException {
			// The request's lock is taken before enqueueing, and the worker needs it to mark the
			// request done, so its notify cannot come before this thread is waiting.
			synchronized (req) {
				synchronized (_requests) {
					if (!_isAccepting) {
						throw new IllegalThreadStateException("Worker thread not running");
					}
					_requests.add(req);
					_requests.notifyAll();
				}

				while (!req._isDone) {
					req.wait();
				}
			}

			Exception caller = null;
			if (Diagnostics.isDebugEnabled() && req._object != null) {
				caller = new Exception("last caller for " + req._object.toString());
			}

			// StorageException and LoadException are rethrown as they are; any other error is
			// wrapped in IllegalStateException, except a ConcurrentModificationException in debug
			// mode, which is logged with this and the previous caller's traces and then the method
			// returns normally.
			if (req._error != null) {
				if (req._error instanceof StorageException) {
					throw (StorageException)req._error;
				}
				if (req._error instanceof LoadException) {
					throw (LoadException)req._error;
				}
				if (Diagnostics.isDebugEnabled() && req._error instanceof ConcurrentModificationException) {
					AbstractLocalObjectServer.LOGGER.error("Lost racing update", caller);
					AbstractLocalObjectServer.LOGGER.error("Previous racing update", _lastCallers.get(((OID)req._object.payload).getObjectId()));
				} else {
					throw new IllegalStateException("Unexpected error", req._error);
				}
			}

			// Reads payload as an OID, so it applies to requests carrying an entity that create or
			// query gave an id.
			if (Diagnostics.isDebugEnabled() && req._object != null) {
				_lastCallers.put(((OID)req._object.payload).getObjectId(), caller);
			}
		}
	}

	/**
	 * One unit of work; _isDone, _outObjects and _error are written by the worker and read by the
	 * caller once _isDone is seen under the request's lock.
	 */
	static final class OdbRequest {
		enum RequestType {
			QUERY, CREATE, UPDATE, DELETE, TERMINATE;
		};

		private boolean _isDone = false;
		private StorageEntity[] _outObjects = null;
		private Throwable _error = null;

		private final RequestType _reqType;
		private final Class<? extends StorageEntity> _objType;
		private final StorageEntity _object;
		private final IQuery _query;

		private OdbRequest(RequestType reqType, Class<? extends StorageEntity> objType, StorageEntity obj) {
			_reqType = reqType;
			_objType = objType;
			_object = obj;
			_query = null;
		}

		/**
		 * Used for QUERY and TERMINATE requests; the entity constructor serves CREATE, UPDATE and
		 * DELETE.
		 */
		private OdbRequest(RequestType reqType, Class<? extends StorageEntity> objType, IQuery query) {
			_reqType = reqType;
			_objType = objType;
			_object = null;
			_query = query;
		}
	}

}
