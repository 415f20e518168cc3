/*
 * Completion event data for an allocation, adding nothing to the allocation base fields.
 */
package fm.icelink;

class ICEServerAllocateCompleteArgs extends ICEServerAllocateEventArgs
{
}
