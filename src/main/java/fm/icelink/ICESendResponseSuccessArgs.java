/*
 * Success event data for a sent response, with nothing beyond the base fields.
 */
package fm.icelink;

class ICESendResponseSuccessArgs extends ICESendResponseEventArgs
{
}
