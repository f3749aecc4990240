/*
 * Carries a simulation's family id, model id, simulation id and state as public fields, which the
 * constructor fills.
 */
package ai.bradalix.crisis.game_engine.manage.dto;

import ai.bradalix.crisis.game_engine.SimulationInfo;

public class SimulationData {

	public String familyId;
	public int modelId;
	public int simId;
	public SimulationInfo.SimulationState state;
	
	public SimulationData(String familyId,int modelId,int simId,SimulationInfo.SimulationState state) {
		this.familyId = familyId;
		this.modelId = modelId;
		this.simId = simId;
		this.state = state;
	}
}
