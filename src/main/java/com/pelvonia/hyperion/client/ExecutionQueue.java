/*
 * Runs background work items one at a time on a single worker thread, taking them in list order
 * while the network is reported reachable. Two static instances exist: the default queue, and a
 * retry queue that collects items flagged for a later retry and saves them to disk. retry() and
 * prepareSleep() move those items back into the default queue. Each queue is saved to and loaded
 * from a "<name>.queue" file of "className:expression" lines, and listeners receive sync start,
 * sync end, authentication failure and progress events. initialize must run before any other
 * static call because it sets the files directory that every queue path is built from.
 */
package com.pelvonia.hyperion.client;

import android.content.Context;
import android.util.Log;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutionQueue implements HTTPRequester.StateChangeListener {
	
	/**
	 * Event passed to listeners; which fields are set depends on the constructor: the exception
	 * form for authentication failure, the name and count form for progress, and the bare form for
	 * will and did sync.
	 */
	public static class ServerEvent extends EventObject {
		private Object _context;
		private Exception _exception;
		private int _readCount;
		private String _resourceName;
		private String _serverName;
		private int _totalCount;

		public Object getContext() {
			return _context;
		}

		public Exception getException() {
			return _exception;
		}

		public int getReadCount() {
			return _readCount;
		}

		public String getResourceName() {
			return _resourceName;
		}

		public String getServerName() {
			return _serverName;
		}

		public int getTotalCount() {
			return _totalCount;
		}

		ServerEvent(ExecutionQueue source) {
			super(source);
		}

		ServerEvent(ExecutionQueue source, Exception ex) {
			super(source);
			_exception = ex;
		}

		ServerEvent(ExecutionQueue source, String serverName, String resourceName, int readCount, int totalCount) {
			super(source);
			_serverName = serverName;
			_resourceName = resourceName;
			_readCount = readCount;
			_totalCount = totalCount;
		}
	}

	public static interface ServerEventListener extends EventListener {
		public void willSyncCalendar(ServerEvent event);

		public void didSyncCalendar(ServerEvent event);

		public void authenticationFailed(ServerEvent event);
	}

	public static interface ServerProgressListener extends EventListener {
		public void progressUpdated(ServerEvent event);
	}

	/**
	 * post hands the operation to TwitcalMain.postUIOperation; postAndWait also blocks the caller
	 * until setFinished is called, so run must call setFinished or the caller waits forever, and
	 * an interrupt does not end the wait.
	 */
	protected abstract static class UIOperation implements Runnable {
		protected boolean _finished;

		public void post() {
			TwitcalMain.postUIOperation(this);
		}

		public void postAndWait() {
			TwitcalMain.postUIOperation(this);
			synchronized (this) {
				while (!_finished) {
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}

		protected void setFinished() {
			synchronized (this) {
				_finished = true;
				this.notifyAll();
			}
		}
	}

	public static abstract class ExecutionItem {
		/**
		 * 큐에서 **.queue 형식으로 기록될 때 사용되는 설명
		 */
		public abstract String expression();

		/**
		 * Set by start when the item is done; the worker then removes it from the queue and
		 * saveQueue no longer writes it.
		 */
		protected boolean isFinished;

		public boolean isFinished() {
			return isFinished;
		}

		/**
		 * One-shot items are skipped by saveQueue, so they are lost if the app stops before they
		 * run.
		 */
		public boolean isOneShot() {
			return false;
		}

		public abstract boolean isSynchronizer();

		public abstract boolean isSynchronizer(String calendarName);

		/**
		 * Asks the worker to move the item to the tail of the same queue, which happens only while
		 * retryCount is below MAX_RETRY_COUNT.
		 */
		protected boolean needsImmediateRetry;

		/**
		 * Asks the worker to move the item into the retry queue, which is written to disk at once.
		 */
		protected boolean needsRetry;

		/**
		 * Incremented on each immediate retry and checked by loadQueue, which drops items whose
		 * count has reached MAX_RETRY_COUNT.
		 */
		protected int retryCount;

		/**
		 * 작업 수행
		 */
		public abstract void start();
	}

	/**
	 * Queue item that fires listener callbacks on the worker thread, chosen by its name. Equality
	 * is by name, so addExecutionItem keeps at most one pending notifier per name.
	 */
	public static class Notifier extends ExecutionItem {
		private Exception exception;

		private String name;

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Notifier) {
				return name.equals(((Notifier) obj).name);
			}
			return false;
		}

		private Notifier(String name) {
			this(name, null);
		}

		/**
		 * Only the name is persisted, so the exception does not survive a save and load.
		 */
		private Notifier(String name, Exception e) {
			this.name = name;
			exception = e;
		}

		@Override
		public String expression() {
			return name;
		}

		public boolean isSynchronizer() {
			return false;
		}

		public boolean isSynchronizer(String calendarName) {
			return false;
		}

		@Override
		public void start() {
			// Any other name does nothing except mark the item finished.
			if (name.equals("GoogleServerBadAuthenticationNotification")) {
				ExecutionQueue.defaultQueue().fireAuthenticationFailed(exception);
			} else if (name.equals("GoogleServerDidSyncCalendarNotification")) {
				ExecutionQueue.defaultQueue().fireDidSyncCalendar();
			}
			isFinished = true;
		}
	}

	/**
	 * With a limit of 3, retryCount goes 0, 1, 2 and then 3, so an item is re-appended at most
	 * three times.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	private static File filesDir;
	private static ExecutionQueue defaultQueue;
	private static ExecutionQueue retryQueue;
	private static final String TAG = "SnapCal.ExecutionQueue";

	public static Notifier notifierWithName(String name) {
		return new Notifier(name);
	}

	public static Notifier notifierWithName(String name, Exception e) {
		return new Notifier(name, e);
	}

	/**
	 * Pauses the worker, merges saved retries into the default queue, deletes the retry file, and
	 * empties the in-memory retry queue. Then it saves the default queue so pending work survives;
	 * the queue stays paused afterwards.
	 */
	public static void prepareSleep() {
		defaultQueue.pause();
		File backingFilePath = queueFilePath("retry");
		if (backingFilePath.exists()) {
			defaultQueue.loadQueue(backingFilePath);
			backingFilePath.delete();
			retryQueue.clearQueue();
		}
		defaultQueue.saveQueue();
	}

	/**
	 * Same merge as prepareSleep, but ends with resume, which restarts work only if the network is
	 * enabled.
	 */
	public static void retry() {
		defaultQueue.pause();
		File backingFilePath = queueFilePath("retry");
		if (backingFilePath.exists()) {
			defaultQueue.loadQueue(backingFilePath);
			backingFilePath.delete();
			retryQueue.clearQueue();
		}
		defaultQueue.resume();
	}

	/**
	 * Creates the "queue" directory under filesDir on first use; for example "retry" becomes
	 * queue/retry.queue.
	 */
	private static File queueFilePath(String queueName) {
		File dir = new File(filesDir, "queue");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return new File(dir, queueName.concat(".queue"));
	}

	/**
	 * Order matters: filesDir must be set before any queue is built. The default queue first loads
	 * default.queue in its constructor, then retry.queue is appended and deleted, so the retry
	 * queue built afterwards starts empty.
	 */
	public static void initialize(Context context) {
		filesDir = context.getFilesDir();
		defaultQueue = new ExecutionQueue("default");
		// if retry.queue exists, we load it first
		File backingFilePath = queueFilePath("retry");
		if (backingFilePath.exists()) {
			defaultQueue.loadQueue(backingFilePath);
			backingFilePath.delete();
		}
		retryQueue = new ExecutionQueue("retry");
	}

	/**
	 * Synchronized list whose lock must be held while iterating; the same monitor is the one the
	 * worker waits on and that adders notify.
	 */
	private List<ExecutionItem> queue;

	private List<ServerEventListener> _serverListeners;

	private List<ServerProgressListener> _progressListeners;

	private Executor workerThread;

	/**
	 * Taken from the network state by start, resume and reachabilityChanged, and cleared by pause;
	 * the worker only runs items while it is true.
	 */
	private boolean running;

	private File queueFilePath;

	/**
	 * Loads any saved items but does not start work; start must be called for that.
	 */
	private ExecutionQueue(String queueFileName) {
		super();
		queue = Collections.synchronizedList(new LinkedList<ExecutionItem>());
		queueFilePath = queueFilePath(queueFileName);
		if (queueFilePath.exists()) {
			loadQueue(queueFilePath);
		}
		running = false;
	}

	public boolean hasEvernoteRequester() {
		synchronized (queue) {
			for (ExecutionItem item : queue) {
				if (item instanceof EvernoteRequester) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks only at the default queue and answers false before initialize has run.
	 */
	public static boolean hasSynchronizer() {
		if (defaultQueue == null) {
			return false;
		}
		synchronized (defaultQueue.queue) {
			for (ExecutionItem item : defaultQueue.queue) {
				if (item.isSynchronizer()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each line is split at its first colon, so an expression may itself contain colons. The item
	 * class is chosen by the suffix of the stored name, so the fully qualified names written by
	 * saveQueue match; for example "x.EventSynchronizer:abc" becomes new EventSynchronizer("abc").
	 * Unknown classes and lines without a colon are skipped, and items that fail to construct are
	 * logged and skipped.
	 */
	private void loadQueue(File queueFilePath) {
		List<String> lineList = SerializeUtil.deserializeStringArray(queueFilePath);
		if (lineList != null) {
			int prevSize = queue.size();
			for (String line : lineList) {
				int index = line.indexOf(':');
				if (index == -1) {
					continue;
				}
				String className = line.substring(0, index);
				String expression = line.substring(index + 1);
				ExecutionItem item;
				try {
					if (className.endsWith("CalendarSynchronizer")) {
						item = new CalendarSynchronizer(expression);
					} else if (className.endsWith("EventSynchronizer")) {
						item = new EventSynchronizer(expression);
					} else if (className.endsWith("EvernoteRequester")) {
						item = new EvernoteRequester(expression);
					} else if (className.endsWith("Notifier")) {
						item = new Notifier(expression);
					} else {
						continue;
					}
				} catch (Exception e) {
					Log.e(TAG, "Invalid execution item: " + expression, e);
					continue;
				}
				if (item.retryCount < MAX_RETRY_COUNT) {
					queue.add(item);
				}
			}
			// Wakes the worker only if at least one item was appended.
			if (queue.size() > prevSize) {
				synchronized (queue) {
					queue.notifyAll();
				}
			}
		}
	}

	/**
	 * 큐에 작업 아이템을 넣는다.
	 */
	public void addExecutionItem(ExecutionItem item) {
		// Index -1 means append at the tail.
		addExecutionItem(-1, item);
	}

	public void resume() {
		// When the network is down, the queue stays idle until a reachability change sets running
		// again.
		running = HTTPRequester.networkEnabled();
	}

	private void fireAuthenticationFailed(Exception e) {
		if (_serverListeners != null) {
			ServerEvent event = new ServerEvent(this, e);
			// Listener lists are CopyOnWriteArrayLists, so listeners may add or remove themselves
			// during dispatch.
			for (ServerEventListener listener : _serverListeners) {
				listener.authenticationFailed(event);
			}
		}
	}

	private void fireWillSyncCalendar() {
		if (_serverListeners != null) {
			ServerEvent event = new ServerEvent(this);
			for (ServerEventListener listener : _serverListeners) {
				listener.willSyncCalendar(event);
			}
		}
	}

	public void removeProgressListener(ServerProgressListener listener) {
		if (_progressListeners != null) {
			_progressListeners.remove(listener);
		}
	}

	/**
	 * Overwrites the queue file with the current unfinished items; one-shot items and items with a
	 * null expression are left out.
	 */
	void saveQueue() {
		List<String> lineList = new ArrayList<String>(queue.size());
		synchronized (queue) {
			for (ExecutionItem item : queue) {
				if (item.isOneShot()) {
					continue;
				}
				String expression = item.expression();
				if (expression == null) {
					continue;
				}
				String line = item.getClass().getName() + ':' + expression;
				if (item.isFinished()) {
					continue;
				}
				lineList.add(line);
			}
		}
		SerializeUtil.serializeStringArray(lineList, queueFilePath);
	}

	/**
	 * Fans a progress report out to progress listeners on the calling thread.
	 */
	void updateSyncProgress(String calendarName, String resourceName, int readCount, int totalCount) {
		if (_progressListeners != null) {
			ServerEvent event = new ServerEvent(this, calendarName, resourceName, readCount, totalCount);
			for (ServerProgressListener listener : _progressListeners) {
				listener.progressUpdated(event);
			}
		}
	}

	/**
	 * Duplicates, judged by equals, are ignored. A non-negative index inserts at that position;
	 * index 1 places the item right after the head, which the worker runs but removes only after
	 * start returns.
	 */
	private void addExecutionItem(int index, ExecutionItem item) {
		if (item != null && queue.contains(item) == false) {
			if (index < 0) {
				queue.add(item);
			} else {
				queue.add(index, item);
			}
			synchronized (queue) {
				queue.notifyAll();
			}
		}
	}

	/**
	 * Going offline clears running, so the worker stops after the item it is running.
	 */
	public void reachabilityChanged(HTTPRequester.ReachabilityChangeEvent event) {
		running = HTTPRequester.networkEnabled();
	}

	/**
	 * The first call registers for reachability changes and starts the worker; later calls only
	 * refresh running.
	 */
	public void start() {
		if (workerThread == null) {
			HTTPRequester.addStateChangeListener(this);
			startWorkerThread();
		}
		running = HTTPRequester.networkEnabled();
	}

	private void fireDidSyncCalendar() {
		if (_serverListeners != null) {
			ServerEvent event = new ServerEvent(this);
			for (ServerEventListener listener : _serverListeners) {
				listener.didSyncCalendar(event);
			}
		}
	}

	/**
	 * Re-adding an existing listener moves it to the end, so each listener appears only once.
	 */
	public void addEventListener(ServerEventListener listener) {
		if (_serverListeners == null) {
			_serverListeners = new CopyOnWriteArrayList<ServerEventListener>();
		}
		if (_serverListeners.contains(listener)) {
			_serverListeners.remove(listener);
		}
		_serverListeners.add(listener);
	}

	public boolean hasSynchronizer(String calendarName) {
		synchronized (queue) {
			for (ExecutionItem item : queue) {
				if (item.isSynchronizer(calendarName)) {
					return true;
				}
			}
		}
		return false;
	}

	public void addProgressListener(ServerProgressListener listener) {
		if (_progressListeners == null) {
			_progressListeners = new CopyOnWriteArrayList<ServerProgressListener>();
		}
		if (_progressListeners.contains(listener)) {
			_progressListeners.remove(listener);
		}
		_progressListeners.add(listener);
	}

	/**
	 * Single worker loop. While running, it starts the head item and then removes it, re-appends
	 * it, or moves it to the retry queue according to its flags. If no flag is set, the item stays
	 * at the head and starts again on the next pass.
	 */
	private void startWorkerThread() {
		workerThread = Executors.newSingleThreadExecutor();
		workerThread.execute(new Runnable() {
			public void run() {
				while (true) {
					try {
						do {
							boolean hasSynchronizer = false;
							while (running && queue.size() > 0) {
								ExecutionItem currentItem = queue.get(0);
								try {
									currentItem.start();
								} catch (Exception e) {
									Log.e(TAG, "Unexpected error occured within background thread", e);
									currentItem.isFinished = true;
								}
								if (currentItem.isFinished) {
									queue.remove(currentItem);
								} else if (currentItem.needsImmediateRetry && currentItem.retryCount < MAX_RETRY_COUNT) {
									currentItem.needsImmediateRetry = false;
									currentItem.needsRetry = false;
									currentItem.retryCount++;
									queue.remove(currentItem);
									queue.add(currentItem);
								} else if (currentItem.needsRetry) {
									queue.remove(currentItem);
									currentItem.needsImmediateRetry = false;
									currentItem.needsRetry = false;
									retryQueue.addExecutionItem(currentItem);
									retryQueue.saveQueue();
								}
								if (currentItem.isSynchronizer()) {
									hasSynchronizer = true;
								}
							}
							// After a pass that ran a synchronizer, a did-sync notifier is queued
							// and the loop runs again to deliver it; that notifier is not a
							// synchronizer, so the next pass ends in break.
							if (hasSynchronizer) {
								addExecutionItem(notifierWithName("GoogleServerDidSyncCalendarNotification"));
							} else {
								break;
							}
						} while (true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sleeps until an add or load notifies it, or for 5 seconds, which is how a
					// resume without a new item gets noticed.
					synchronized (queue) {
						try {
							queue.wait(5000);
						} catch (InterruptedException ex) {
						}
					}
				}
			}
		});
	}

	public void removeEventListener(ServerEventListener listener) {
		if (_serverListeners != null) {
			_serverListeners.remove(listener);
		}
	}

	public void addNextExecutionItem(ExecutionItem item) {
		addExecutionItem(1, item);
	}

	boolean hasProgressListener() {
		return _progressListeners != null && _progressListeners.size() != 0;
	}

	public void pause() {
		running = false;
	}

	/**
	 * The pending-synchronizer check uses the static, default-queue version and runs before the
	 * add. As a result, willSyncCalendar fires only when this item starts a sync while none was
	 * pending.
	 */
	public void addAndExecuteExecutionItem(ExecutionItem item) {
		if (item != null) {
			boolean previousState = hasSynchronizer();
			addExecutionItem(item);
			resume();
			if (item.isSynchronizer() && previousState == false) {
				fireWillSyncCalendar();
			}
		}
	}

	/**
	 * Clears memory only; callers delete the backing file themselves.
	 */
	private void clearQueue() {
		queue.clear();
	}

	public static ExecutionQueue defaultQueue() {
		return defaultQueue;
	}
}
