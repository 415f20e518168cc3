/*
 * Event data for a finished request, adding nothing to the request fields of its base.
 */
package fm.icelink;

class ICESendRequestCompleteArgs extends ICESendRequestEventArgs
{
}
