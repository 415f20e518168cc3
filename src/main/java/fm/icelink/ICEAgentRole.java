/*
 * Names the two ICE roles; the controlling agent is the one that nominates candidate pairs.
 */
package fm.icelink;

enum ICEAgentRole
{
	Controlling,
	Controlled
}
