/*
 * Holds whether the agent is the initiator; the flag can only be set.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentInitArgs extends Dynamic
{
	private boolean _initiator;

	void setInitiator(boolean value) { _initiator = value; }
}
