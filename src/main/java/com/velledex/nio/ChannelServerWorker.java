/*
 * Runs one selector thread that drives a set of SelectableWorker channels for the proxy server.
 * Other threads hand workers to register(), which queues them and wakes the selector. Each pass of
 * loop() then registers queued workers, selects, repairs a spinning selector, and passes the
 * selected keys and the registry's ready keys to handleKey. It ends by sweeping every key for
 * timeouts and dead workers and by recycling cached workers. On connect, a ClientConnection is
 * checked against the host rules and the domain blacklist, and a suspect domain is parked in
 * paused until applyDomainDecision resumes or cancels it; lock0 keeps selector swaps apart from
 * wakeups.
 */
package com.velledex.nio;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.SpinDetector;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.f.blacklist.BlacklistService;
import com.velledex.proxyserver.ClientConnection;
import com.velledex.proxyserver.ProxyServerContext;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * This is the main server worker for a proxy server.
 * 
 */
public final class ChannelServerWorker extends Thread {
	/**
	 * Replaced when a spinning selector is reopened; the swap and the wakeups from other threads
	 * both run under lock0.
	 */
	private Selector selector;
	/**
	 * Recreated together with the selector, so ready keys that belonged to the closed selector are
	 * dropped.
	 */
	private SelectionKeyRegistry keyRegistry;
	private Logger logger = null;
	/**
	 * Starts at 0, and select(0) blocks until an event or a wakeup, so the first pass waits for
	 * work; after each pass it is set to at most 30000 ms.
	 */
	private long selectTimeout;
	/**
	 * Once true, spin detection is skipped for the rest of the thread's life.
	 */
	private boolean selectorFailed = false;
	private static final long SPIN_LIMIT = 200;
	private Object lock0 = new Object();
	public boolean stopped = false;
	/**
	 * Connections waiting on a domain decision, keyed by the id published to the proxy context.
	 */
	private final Map<Integer, ClientConnection> paused = new ConcurrentHashMap<Integer, ClientConnection>();
	private final BlacklistService blacklistService;
	private final ProxyServerContext proxyServerContext;
	private final boolean enableRequestLevelBlacklisting;
	private final SocketManager socketManager;
	/**
	 * Filled from any thread and drained by the worker thread at the start of each pass.
	 */
	private final Queue<SelectableWorker> pendingWorkers = new ConcurrentLinkedQueue<SelectableWorker>();

	/**
	 * i is used only to name the thread; the request-level blacklist flag is read once, here, and
	 * not re-read later.
	 */
	public ChannelServerWorker(int i, BlacklistService blacklistService,
			ProxyServerContext proxyServerContext,
			SocketManager socketManager) {
		super("ChannelServerWorker-" + i);
		this.blacklistService = blacklistService;
		this.proxyServerContext = proxyServerContext;
		enableRequestLevelBlacklisting = MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnableRequestLevelBlacklist();
		this.socketManager = socketManager;
	}

	private void openSelector() throws IOException {
		selector = Selector.open();
		keyRegistry = new SelectionKeyRegistry();
	}

	/**
	 * Always returns true. Before run() opens the selector there is nothing to wake, and the
	 * queued worker is picked up when the first pass starts.
	 */
	public final boolean register(SelectableWorker handler) {
		pendingWorkers.add(handler);

		// wake up selector
		synchronized (lock0) {
			if (selector != null) {
				selector.wakeup();
			}
		}
		return true;
	}

	private void handleKey(SelectionKey key, ArrayList<SelectableWorker> cache) {
		SelectableWorker handler = (SelectableWorker) key.attachment();
		// An invalid key is only logged, not cancelled; the cleanup sweep in loop handles it
		// later.
		if (key.isValid() == false) {
			logger.warn("Invalid key {}", key);
			return;
		} else if (handler == null) {
			logger.debug("Orphaned key: channel {}", key.channel());
			socketManager.close(key.channel());
			key.cancel();
			return;
		}
		// Host and blacklist gating runs only on connect events, and only a ClientConnection can
		// be paused.
		if (key.isConnectable()) {
			boolean canPause = handler instanceof ClientConnection;
			if (canPause) {
				ClientConnection clientConnection = (ClientConnection) handler;
				if (!proxyServerContext.matchesHost(clientConnection.getId(),
						clientConnection.getTargetHost())) {
					logger.debug("app/host blocked: {} {}",
							clientConnection.getId(),
							clientConnection.getTargetHost());
					clientConnection.cancel();
					return;
				} else {
					logger.debug("app/host allowed: {} {}",
							clientConnection.getId(),
							clientConnection.getTargetHost());
				}
			}
			boolean isDomainBlacklisting = blacklistService != null
					&& blacklistService.isEnabled()
					&& enableRequestLevelBlacklisting && canPause;
			boolean isBlacklistCandidate = false;
			if (canPause && isDomainBlacklisting) {
				ClientConnection clientConnection = (ClientConnection) handler;
				// A connection already parked waits for applyDomainDecision and is not passed to
				// its handler.
				if (paused.containsValue(handler)) {
					// wait for proxy server to reactivate
					return;
				}
				if (!clientConnection.isCancelled()
						&& blacklistService.isBlockedDomain(clientConnection.getTargetHost())) {
					logger.warn("User blocked domain="
							+ clientConnection.getTargetHost());
					clientConnection.cancel();
					return;
				}
				// Once ready is set, later connect events skip the domain lookup.
				if (!clientConnection.ready) {
					if (clientConnection.isPaused()
							&& !clientConnection.isSuspended()
							&& blacklistService.isEnabled() && clientConnection.getTargetHost() != null) {
						String hostname = clientConnection.getTargetHost();
						if (hostname == null) {
							// no host to check
						} else if (blacklistService.isFlaggedDomain(hostname)) {
							if (logger.isTraceEnabled()) {
								logger.trace("isBlacklistCandidate: domain already checked: "
										+ hostname);
							}
							clientConnection.clearPaused();
						} else {
							// A positive checkDomain result makes the connection a candidate;
							// ready is set either way, so the domain is looked up only once.
							if (blacklistService.checkDomain(
									hostname, false)) {
								logger.warn("isBlacklistCandidate: domain is blacklisted: "
										+ hostname);
								isBlacklistCandidate = true;
							}
							clientConnection.ready = true;
						}
					} else {
						if (logger.isTraceEnabled()) {
							logger.trace("canPause=" + clientConnection.isPaused() + " isPaused="
									+ clientConnection.isSuspended()
									+ " isDomainBlacklisting="
									+ blacklistService.isEnabled()
									+ " hostname="
									+ clientConnection.getTargetHost());
						}
					}
					// The candidate gets a fresh id, for example 7, stored in paused and published
					// with its host, so that applyDomainDecision(7, ...) can later find it;
					// returning here keeps its handler from running.
					if (isBlacklistCandidate) {
						Integer id = IdGenerator.INSTANCE.counter.getAndIncrement();
						paused.put(id, clientConnection);
						proxyServerContext.setProperty(
								clientConnection.getTargetHost(), id);
						return;
					}
				}
			}
		}
		// A true result means the handler is done with this key: the key is detached and
		// cancelled, and the handler is added to the cache once.
		if (handler.handleKey(key)) {
			// close key & remove from selector if not reused
			handler.wakeup2();
			key.attach(null);
			key.cancel();
			if (!cache.contains(handler))
				cache.add(handler);
		}

		handler.bindSelector(selector);
		if (handler.isReady()) {
			handler.cancelKeys();
		}
		// Queuing the handler again makes it register afresh at the start of the next pass.
		if (handler.isStopRequested()) {
			// reregister
			register(handler);
		}
	}

	private void loop(SpinDetector spinDetect, ArrayList<SelectableWorker> cache) {
		while (true) {
			// Drains every queued worker; a failure while registering one is logged and the rest
			// still register.
			SelectableWorker handler = pendingWorkers.poll();
			if (null != handler) {
				try {
					handler.register(new SelectableWorker.Registration(
							selector, keyRegistry));
				} catch (CancelledKeyException e) {
					logger.error(handler.toString(), e);
				} catch (IOException e) {
					logger.error("ChannelServerWorker", e);
				}
			} else {
				// no more channels to register.
				break;
			}
		}
		try {
			selector.select(selectTimeout);
			if (isInterrupted()) {
				logger.warn("select interrupted, exiting");
			}
		} catch (java.nio.channels.CancelledKeyException e) {
			logger.error("Key cancelled on select", e);
		} catch (NullPointerException e) {
			logger.error("WTF! 1", e);
		} catch (IOException e) {
			logger.error("ChannelServerWorker.select", e);
		}
		Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
		// A pass counts as a spin when spinDetect allows it; the counter resets on any pass that
		// does not.
		if (spinDetect.isAllowed(keys.hasNext(), null) && !selectorFailed) {
			spinCount++;
			Set<SelectionKey> selectedKeys = selector.keys();
			// Reopens when no keys are registered at all, or after 201 spins in a row once the
			// counter passes SPIN_LIMIT.
			if (selectedKeys.isEmpty() || spinCount > SPIN_LIMIT) {
				try {
					synchronized (lock0) {
						spinCount = 0;
						selector.close();
						openSelector();
					}
					logger.error("Reopened selector");
				} catch (IOException e) {
					logger.error("Can't reopen selector ", e);
					// If reopening fails, spin handling is turned off and the failure is reported
					// to the context.
					selectorFailed = true;
					this.proxyServerContext.setDomain("Selector spin");
				}
			} else {
				boolean close;
				for (SelectionKey k : selectedKeys) {
					if (logger.isDebugEnabled()) {
						logger.debug("Spinning: checking key {}, attachment={}, interestOps={}, readyOps={}, acceptable={}, connectable={}, readable={}, valid={}, writable={}", k, k.attachment(), k.interestOps(), k.readyOps(), k.isAcceptable(), k.isConnectable(), k.isReadable(),k.isValid(),k.isWritable());
					}
					// A key with no interest ops and no ready ops is closed during a spin unless
					// its worker can still accept work.
					if (k.interestOps() == 0 && k.readyOps() == 0) {
						SelectableWorker w = (SelectableWorker) k.attachment();
						close = true;
						if (w != null && w.canAccept()) {
							close = false;
							if (logger.isDebugEnabled()) {
								logger.debug("spinning: not closing key serving from cache {} {}",
										k, k.attachment());
							}
						}
					} else {
						close = false;
					}
					if (close) {
						logger.error("Spinning: closing key {} {}", k,
								k.attachment());
						SelectableWorker w = (SelectableWorker) k.attachment();
						if (w != null) {
							w.wakeup2();
							// Deregistering also drops any ready key the registry held for this
							// worker.
							keyRegistry.deregister(w);
						}
						k.cancel();
					}
				}
			}
		} else {
			spinCount = 0;
		}
		while (keys.hasNext()) {
			SelectionKey sk = keys.next();
			// The selector never removes keys from its selected set, so each key is removed before
			// it is handled.
			keys.remove(); // avoid spinning
			handleKey(sk, cache);
		}
		// These are keys marked ready through the registry rather than by the selector, and they
		// go through the same handleKey path.
		keys = keyRegistry.readyKeys.iterator();
		while (keys.hasNext()) {
			SelectionKey k = keys.next();
			keys.remove();
			handleKey(k, cache);
		}
		selectTimeout = 30000;
		// cleanup
		Set<SelectionKey> sks = selector.keys();
		Iterator<SelectionKey> iter = sks.iterator();
		while (iter.hasNext()) {
			SelectionKey key = iter.next();
			final SelectableWorker worker = (SelectableWorker) key
					.attachment();
			if (worker != null && !worker.hasSelector()) {
				Long t = worker.getTimeout();
				if (t != null) {
					if (logger.isDebugEnabled()) {
						logger.debug(worker + " has override connection timeout " + t);
					}
					// A worker override can only lower the next select timeout: 5000 gives 5000,
					// while 60000 is capped at 30000.
					selectTimeout = Math.min(selectTimeout, Math.min(t, 30000));
					if (worker.isRunning()) {
						logger.debug("Connection timed out " + worker);
						worker.processPending();
					}
				}
			}
			// Orphaned keys are closed and cancelled, and the rest of the checks are skipped for
			// them.
			if (worker == null) {
				logger.debug("Cancelling orphaned key {}: channel {}", key, key.channel());
				socketManager.close(key.channel());
				key.cancel();
				continue;
			}
			if (worker.isDone()) {
				logger.debug("Closing shouldClosed {}", worker);
				key.attach(null);
				key.cancel();
				worker.wakeup2();
				worker.closeQuietly();
			} else {
				// A channel closed under a busy worker is torn down, while an idle worker keeps
				// its key.
				if (!key.channel().isOpen() && !worker.isIdle()) {
					logger.warn("Channel not open " + worker);
					key.attach(null);
					key.cancel();
					worker.wakeup2();
					worker.closeQuietly();
				}
			}
		}
		Iterator<SelectableWorker> workers = cache.iterator();
		while (workers.hasNext()) {
			SelectableWorker w = workers.next();
			// Only workers whose isOpen2 returns true are removed from the cache and closed; the
			// others stay for a later pass.
			if (!w.isOpen2()) {
				continue;
			}
			logger.debug("Recycling " + w);
			workers.remove();
			w.closeQuietly();
		}
	}

	private int spinCount;

	@Override
	public final void run() {
		try {
			// The logger is created here, so loop and handleKey depend on run having started.
			logger = LoggerFactory2.INSTANCE.getLogger(this.getClass().getName());
			final ArrayList<SelectableWorker> cache = new ArrayList<SelectableWorker>();
			synchronized (lock0) {
				openSelector();
			}

			final SpinDetector spinDetect = new SpinDetector(getName());
			while (!isInterrupted() && !stopped) {
				try {
					// Each pass catches its own exceptions, so one failing pass does not stop the
					// thread.
					loop(spinDetect, cache);
				} catch (Exception e) {
					logger.warn("Error processing run loop", e);
				}
			}
			// On a normal exit every remaining key is woken and cancelled before the selector is
			// closed.
			Set<SelectionKey> sks = selector.keys();
			Iterator<SelectionKey> iter = sks.iterator();
			while (iter.hasNext()) {
				SelectionKey key = iter.next();
				SelectableWorker worker = (SelectableWorker) key
						.attachment();
				if (worker != null) {
					worker.wakeup2();
				}
				key.cancel();
			}
		} catch (IOException e) {
			logger.error("Could not open selector", e);
			proxyServerContext.setDomain("ChannelServerWorker abnormal termination");
		} catch (Throwable e) {
			logger.error("Unexpected error", e);
			proxyServerContext.setDomain("ChannelServerWorker abnormal termination");
		} finally {
			logger.warn("Exiting run loop");
			// The close runs under lock0 so that a concurrent register or applyDomainDecision
			// cannot wake a selector while it is closing.
			synchronized (lock0) {
				if (selector != null) {
					try {
						selector.close();
					} catch (IOException e) {
						logger.error("Could not close selector properly.", e);
					}
				}
			}
		}
	}

	/**
	 * Takes the id published by handleKey; remove makes each decision apply at most once, and it
	 * returns false for an unknown or already decided id. Allowing resumes the connection and
	 * blocking cancels it; both record the domain with the blacklist service and wake the selector
	 * so the change is seen.
	 */
	public final boolean applyDomainDecision(int id,
			boolean allowDomain, String hostname) {
		ClientConnection chost = paused.remove(id);
		if (chost != null) {
			if (allowDomain) {
				logger.warn("Allowing domain=" + hostname);
				blacklistService.allowDomain(hostname);
				chost.resume();
			} else {
				logger.warn("Blocking domain=" + hostname);
				blacklistService.blockDomain(hostname);
				chost.cancel();
			}
			synchronized (lock0) {
				selector.wakeup();
			}
			return true;
		}
		return false;
	}
}
