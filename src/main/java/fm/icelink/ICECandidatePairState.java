/*
 * Holds the states of a pair's connectivity check. check sets InProgress, and the check's outcome
 * sets Succeeded or Failed. A received USE-CANDIDATE moves a Failed pair back to Waiting.
 */
package fm.icelink;

enum ICECandidatePairState
{
	Frozen,
	Waiting,
	InProgress,
	Succeeded,
	Failed
}
