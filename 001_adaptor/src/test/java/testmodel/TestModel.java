/*
 * A test simulation whose size and label are set from parameters; it builds size agents in
 * createAgents and schedules each of them to repeat on start.
 */
package testmodel;

import java.util.ArrayList;
import java.util.List;

import sim.engine.SimState;

public class TestModel extends SimState {

	private static final long serialVersionUID = 1L;

	private int size;
	private String label;
	private final List<TestAgent> agents = new ArrayList<TestAgent>();

	public TestModel(final long seed) {
		super(seed);
	}

	public void setSize(final int size) {
		this.size = size;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * Creates nothing while size is still 0, so setSize must be called first.
	 */
	public void createAgents() {
		for (int i = 0; i < size; ++i) {
			agents.add(new TestAgent());
		}
	}

	public List<TestAgent> getAgents() {
		return agents;
	}

	public String modelShared() {
		return label;
	}

	@Override
	public void start() {
		super.start();
		// Only agents already in the list are scheduled, so agents added after start are not
		// stepped until the next start.
		for (final TestAgent agent : agents) {
			schedule.scheduleRepeating(agent);
		}
	}
}
