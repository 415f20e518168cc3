/*
 * Completion event data for a sent response, adding nothing to its base fields.
 */
package fm.icelink;

class ICESendResponseCompleteArgs extends ICESendResponseEventArgs
{
}
