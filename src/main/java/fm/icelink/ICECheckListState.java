/*
 * The three states of an ICE check list: running, completed or failed.
 */
package fm.icelink;

enum ICECheckListState
{
	Running,
	Completed,
	Failed
}
