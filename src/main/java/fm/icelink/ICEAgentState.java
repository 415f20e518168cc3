/*
 * Lists the states an agent can report: inactive, running, completing, completed or failed.
 */
package fm.icelink;

enum ICEAgentState
{
	Inactive,
	Running,
	Completing,
	Completed,
	Failed
}
