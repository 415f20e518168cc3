/*
 * Lists the four states an SCTP initialization can be in, from not started through running to
 * finished or failed.
 */
package fm.icelink;

enum ICESctpInitializationState
{
	Inactive,
	Running,
	Finished,
	Failed
}
