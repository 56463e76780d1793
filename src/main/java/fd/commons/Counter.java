/*
 * Holds a single shared integer count that callers raise and lower under the instance lock;
 * Decrease stops at zero instead of going negative.
 */
package fd.commons;

public class Counter {

	private static final Counter m_instance = new Counter();
	private int counters;

	private Counter() {
		counters = 0;
	}

	public static Counter getInstance() {
		return (m_instance);
	}

	public synchronized void Increase() {
		counters++;
	}

	public synchronized void Decrease() {
		if (counters > 0) {
			counters--;
		}
	}

	public synchronized int getCounters() {
		return counters;
	}
}
