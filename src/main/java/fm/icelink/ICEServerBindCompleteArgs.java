/*
 * Completion event data for a binding, adding nothing to the base fields.
 */
package fm.icelink;

class ICEServerBindCompleteArgs extends ICEServerBindEventArgs
{
}
