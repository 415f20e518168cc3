/*
 * A STUNException with the reason text "Allocation Mismatch" and the code 437.
 */
package fm.icelink;

class STUNAllocationMismatchException extends STUNException
{
	public STUNAllocationMismatchException()
	{
		super("Allocation Mismatch", 437);
	}
}
