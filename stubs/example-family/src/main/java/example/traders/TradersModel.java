package example.traders;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import sim.engine.SimState;

/**
 * Example MASON model of the example family (stand-in content for the portal stand-in): traders
 * invest every step, one point by themselves or what their player sends.
 */
public class TradersModel extends SimState {

	private static final long serialVersionUID = 1L;

	private static final int TRADER_COUNT = 3;

	private int startingPoints = 0;

	private final List<Trader> traders = new ArrayList<Trader>();

	public TradersModel(final long seed) {
		super(seed);
	}

	public void setStartingPoints(final int startingPoints) {
		this.startingPoints = startingPoints;
	}

	/** The agent creation function. */
	public void createAgents() {
		traders.clear();
		for (int i = 0; i < TRADER_COUNT; ++i) {
			traders.add(new Trader(startingPoints));
		}
	}

	/** The agent list getter. */
	public List<Trader> getTraders() {
		return traders;
	}

	/** A model message. */
	public long getStep() {
		return schedule.getSteps();
	}

	@Override
	public void start() {
		super.start();
		for (final Trader trader : traders) {
			schedule.scheduleRepeating(trader);
		}
		log("Started with " + traders.size() + " traders, " + startingPoints + " points each");
	}

	/** Appends a line to model.log in the folder that the engine's logger config names. */
	private void log(final String line) {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("simple.model.logger.config")) {
			if (in == null) {
				return;
			}
			final Properties config = new Properties();
			config.load(in);
			final Path log = Paths.get(config.getProperty("dir.path"), "model.log");
			try (Writer out = Files.newBufferedWriter(log, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
				out.write(line + System.lineSeparator());
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
