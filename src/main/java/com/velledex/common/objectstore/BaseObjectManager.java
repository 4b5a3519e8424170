package com.velledex.common.objectstore;

import com.velledex.common.storage.base.StorageDao;
import com.velledex.common.storage.base.StorageEntity;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.ValueListener;
import com.velledex.q.error.WrappedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.neodatis.odb.core.query.IQuery;

/**
 * Base class for object stores. Change events go to listeners on one low-priority daemon thread.
 */
abstract class BaseObjectManager<T extends StorageEntity> extends AbstractLocalObjectServer implements StorageDao<T>
{
	private static final long serialVersionUID = 2984137849521692651L;
	/**
	 * Listeners are added without synchronization while the event thread reads the list, so add
	 * them before any events are fired.
	 */
	private final List<ValueListener<T>> listeners = new ArrayList<ValueListener<T>>();
	protected final ODBManager _odbMgr;
	protected final Class<? extends StorageEntity> _objType;

	private final ExecutorService _executor;

	/**
	 * Fire event when an object is created.
	 * 
	 * @param obj
	 *            the object
	 */
	protected void fireCreateEvent(final T obj)
	{
		// Listeners are iterated but not called for creates.
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				for (ValueListener<T> l : listeners)
				{
				}
			}
		});
	}

	/**
	 * Fire event when an object is deleted.
	 * 
	 * @param obj
	 *            the object
	 */
	protected void fireDeleteEvent(final T obj)
	{
		// Listeners are iterated but not called for deletes.
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				for (ValueListener<T> l : listeners)
				{
				}
			}
		});
	}

	/**
	 * Fire event when an object is updated.
	 * 
	 * @param obj
	 *            the object
	 */
	protected void fireUpdateEvent(final T obj)
	{
		// Events are delivered asynchronously and in submission order, because the executor has a
		// single thread.
		_executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				for (ValueListener<T> l : listeners)
				{
					l.onValue(obj);
				}
			}
		});
	}

	public void addObjectManagerListener(ValueListener<T> list)
	{
		listeners.add(list);
	}

	/**
	 * Create an ODB query
	 * 
	 * @param matcher
	 *            the ObjectManger matcher used to build a search criteria
	 * 
	 * @return the new instance
	 */
	protected abstract IQuery createQuery(final ObjectManagerMatcher<T> matcher);

	/**
	 * Gets all.
	 * 
	 * @param matcher
	 *            the matcher
	 * 
	 * @return all
	 * 
	 * @throws StorageException
	 *             the storage exception
	 */
	public abstract T[] getAll(ObjectManagerMatcher<T> matcher) throws StorageException;

	/**
	 * Gets the first.
	 * 
	 * @param matcher
	 *            the matcher
	 * 
	 * @return the first
	 * 
	 * @throws StorageException
	 *             the storage exception
	 * @throws WrappedException
	 *             the failed exception
	 */
	public abstract T getFirst(ObjectManagerMatcher<T> matcher) throws StorageException, WrappedException;

	/**
	 * Instantiates a new base object manager.
	 * 
	 * @param objType
	 *            the object type
	 * @param managerName
	 *            the manager name
	 * @param odbProvider
	 *            the ODB provider
	 */
	protected BaseObjectManager(Class<T> objType, String managerName, ODBManager odbProvider)
	{
		super(managerName);

		_odbMgr = odbProvider;
		_objType = objType;

		final String threadName = getClass().getSimpleName();

		// The executor thread is a daemon, so events still queued at JVM exit may never be
		// delivered.
		_executor = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r);
				thread.setName(threadName);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.setDaemon(true);

				return thread;
			}
		});

		LOGGER.warn("New object manager: " + managerName);
	}
}
