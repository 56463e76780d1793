/*
 * A single instance keeps a synchronized integer count that Increase raises, Decrease lowers but
 * never below zero, and getCounters reads.
 */
package fd.commons.helper;

public class CounterTrans {

	private static final CounterTrans m_instance = new CounterTrans();
	private int counters;

	private CounterTrans() {
		counters = 0;
	}

	public static CounterTrans getInstance() {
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
