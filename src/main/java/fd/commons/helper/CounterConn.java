/*
 * Holds one shared integer count that callers raise and lower under the instance lock; decreasing
 * at zero leaves it at zero.
 */
package fd.commons.helper;

public class CounterConn {

	private static final CounterConn m_instance = new CounterConn();
	private int counters;

	private CounterConn() {
		counters = 0;
	}

	public static CounterConn getInstance() {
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
