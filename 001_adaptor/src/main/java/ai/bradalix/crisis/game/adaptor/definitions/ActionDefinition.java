package ai.bradalix.crisis.game.adaptor.definitions;

import ai.bradalix.crisis.game.adaptor.common.GameAdaptorApiUtils;

/**
 * Defines the properties of an action.
 */
public class ActionDefinition
{
	//=================================================================================================
	// members
	
	// required properties:
	private final String agentType;
	private final String actionId;
	private final long timeout; // timeout in milliseconds
	
	// optional properties:
	private final String mappedToMethodName;
	private final boolean hasAlternative;
	
	//=================================================================================================
	// constructors
	/** 
	 * Creates an action definition which maps to a method with same name in the simulation.
	 * 
	 * @param agentType
	 * @param actionId
	 * @param timeout
	 * @throws IllegalArgumentException if agentType, actionId, timeout is invalid
	 * 
	 * @see GameAdaptorApiUtils#requireValidAgentType(String)
	 * @see GameAdaptorApiUtils#requireValidActionId(String)
	 * @see GameAdaptorApiUtils#requireValidTimeout(long)
	 */
	public ActionDefinition(final String agentType, final String actionId, final long timeout, final boolean hasAlternative) {
		// The action ID doubles as the simulation method name when no separate name is given.
		this(agentType, actionId, actionId, timeout, hasAlternative);
	}
	
	/** 
	 * Creates an action definition which maps to a method with a possibly different name in the simulation.
	 * 
	 * @param agentType
	 * @param actionId
	 * @param mappedToMethodName null for default (actionId)
	 * @param timeout
	 * @throws IllegalArgumentException if agentType, actionId, timeout is invalid
	 * 
	 * @see GameAdaptorApiUtils#requireValidAgentType(String)
	 * @see GameAdaptorApiUtils#requireValidActionId(String)
	 * @see GameAdaptorApiUtils#requireValidTimeout(long)
	 */
	public ActionDefinition(final String agentType, final String actionId, final String mappedToMethodName, final long timeout, final boolean hasAlternative) {
		// All three checks run before any field is stored, so invalid arguments throw
		// IllegalArgumentException from the constructor.
		GameAdaptorApiUtils.requireValidAgentType(agentType);
		GameAdaptorApiUtils.requireValidActionId(actionId);
		GameAdaptorApiUtils.requireValidTimeout(timeout);
		
		this.agentType = agentType;
		this.actionId = actionId;
		// A null method name falls back to the action ID, so getMappedToMethodName never returns
		// null.
		this.mappedToMethodName = mappedToMethodName != null ? mappedToMethodName : actionId;
		this.timeout = timeout;
		this.hasAlternative = hasAlternative;
	}
	
	//=================================================================================================
	// methods
	public String getAgentType() { return agentType; }
	public String getActionId() { return actionId; }
	public String getMappedToMethodName() { return mappedToMethodName; }
	public long getTimeout() { return timeout; }
	public boolean hasAlternative() { return hasAlternative; }
	
	//=================================================================================================
	// generated methods
	
	@Override
	public int hashCode() {
		// Hash and equality cover agentType, actionId, mappedToMethodName and timeout.
		// hasAlternative takes no part, so two definitions that differ only in it are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + (actionId == null ? 0 : actionId.hashCode());
		result = prime * result + (agentType == null ? 0 : agentType.hashCode());
		result = prime * result + (mappedToMethodName == null ? 0 : mappedToMethodName.hashCode());
		// This folds the 64-bit timeout into 32 bits by XOR of its high and low halves. For
		// example, 5000 hashes as 5000 because its high half is zero.
		result = prime * result + (int)(timeout ^ (timeout >>> 32));
		return result;
	}

	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance never equals a base instance, which
		// keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		ActionDefinition other = (ActionDefinition)obj;
		if (actionId == null) {
			if (other.actionId != null)
				return false;
		} else if (!actionId.equals(other.actionId))
			return false;
		if (agentType == null) {
			if (other.agentType != null)
				return false;
		} else if (!agentType.equals(other.agentType))
			return false;
		if (mappedToMethodName == null) {
			if (other.mappedToMethodName != null)
				return false;
		} else if (!mappedToMethodName.equals(other.mappedToMethodName))
			return false;
		if (timeout != other.timeout)
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		return "ActionDefinition [agentType=" + agentType + ", actionId=" + actionId + ", mappedToMethodName=" + mappedToMethodName + ", timeout=" + timeout + "]";
	}
}
